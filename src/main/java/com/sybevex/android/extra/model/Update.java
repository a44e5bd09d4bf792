package com.sybevex.android.extra.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * An app update announcement, stored in the Parse class "Update". MainActivity shows the newest
 * one for a newer androidVersion when it should prompt or is forced.
 */
@ParseClassName("Update")
public class Update extends ParseObject {

    public String getTitle() {
        return getString(TITLE);
    }

    public String getText() {
        return getString(TEXT);
    }

    public ParseFile getImage() {
        return getParseFile(IMAGE);
    }

    public boolean getForceUpdate() {
        return getBoolean(FORCE_UPDATE);
    }

    public Number getAndroidVersion() {
        return getNumber(ANDROID_VERSION);
    }

    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String IMAGE = "image";
    public static final String FORCE_UPDATE = "forceUpdate";
    public static final String ANDROID_VERSION = "androidVersion";
}
