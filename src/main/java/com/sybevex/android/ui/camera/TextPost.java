/*
 * Holds a text post's string, background color and text size as a Parcelable, so it can travel in
 * an Intent extra, which TextPostActivity reads under "textPost". All three values are strings:
 * that activity stores the color as hex digits without '#' and the size as a float in sp.
 * writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package com.sybevex.android.ui.camera;

import android.os.Parcel;
import android.os.Parcelable;

public class TextPost implements Parcelable {
    /**
     * Required by the Parcelable contract; it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<TextPost> CREATOR = new Parcelable.Creator<TextPost>() {
        public TextPost createFromParcel(Parcel parcel) {
            return new TextPost(parcel);
        }

        public TextPost[] newArray(int size) {
            return new TextPost[size];
        }
    };
    private String textPostColor;
    private String textPostSize;
    private String textPostString;

    /**
     * No file descriptors are written, so no flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    TextPost(String text, String color, String size) {
        this.textPostString = text;
        this.textPostColor = color;
        this.textPostSize = size;
    }

    public String getTextPostString() {
        return this.textPostString;
    }

    public String getTextPostColor() {
        return this.textPostColor;
    }

    public String getTextPostSize() {
        return this.textPostSize;
    }

    public void setTextPostString(String text) {
        this.textPostString = text;
    }

    public void setTextPostColor(String color) {
        this.textPostColor = color;
    }

    public void setTextPostSize(String size) {
        this.textPostSize = size;
    }

    /**
     * The order is text, color, size, and the Parcel constructor reads them back in exactly this
     * order; changing one side alone would mix up the fields.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.textPostString);
        parcel.writeString(this.textPostColor);
        parcel.writeString(this.textPostSize);
    }

    public TextPost(Parcel parcel) {
        this.textPostString = parcel.readString();
        this.textPostColor = parcel.readString();
        this.textPostSize = parcel.readString();
    }
}
