/*
 * Wraps a Parse "Activities" record describing an event such as a like, a comment or a hashtag
 * change, keyed by the string constants below. Setters write fields with put and readers pull them
 * back. time() turns the creation timestamp into a short age label, and equality compares object
 * ids through hasSameId.
 */
package com.sybevex.android.extra.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.List;

@ParseClassName("Activities")
public class Activities extends ParseObject {

    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String FROM_USER = "fromUser";
    public static final String CREATED_BY = "createdBy";
    public static final String CREATED_AT = "createdAt";
    public static final String CONTENT = "content";
    public static final String PHOTO = "photo";
    public static final String HASHTAG = "hashtag";
    public static final String TO_USERS = "toUsers";

    public static final String TYPE_LIKE = "like";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_NEW_PHOTO = "newPhoto";
    public static final String TYPE_ADD_PHOTO = "addPhoto";
    public static final String TYPE_HASHTAG_ADMIN = "newAdmin";
    public static final String TYPE_HASHTAG_CHANGED = "introTextUpdated";
    public static final String TYPE_INVITE_ACCEPTED = "joinedHashtag";
    public static final String TYPE_HASHTAG_LEAVE = "leftHashtag";

    /**
     * Parse's getInt yields 0 when the status field is absent.
     */
    public int status() {
        return getInt(STATUS);
    }

    /**
     * Checks availability first, so an object whose content field hasn't been loaded yields null
     * instead of a read of unloaded data.
     */
    public String content() {
        if (isDataAvailable(CONTENT))
            return getString(CONTENT);
        else
            return null;
    }

    public void setFromUser(ParseUser fromUser) {
        put(FROM_USER, fromUser);
    }

    public ParseUser fromUser() {
        if (isDataAvailable(FROM_USER))
            return getParseUser(FROM_USER);
        else
            return null;
    }

    public void setType(String type) {
        put(TYPE, type);
    }

    public String type() {
        return getString(TYPE);
    }

    public void setToUsers(List<ParseUser> toUsers) {
        put(TO_USERS, toUsers);
    }

    public void setContent(String content) {
        put(CONTENT, content);
    }

    public void setPhoto(Photo photo) {
        put(PHOTO, photo);
    }

    public Photo photo() {
        return (Photo) get(PHOTO);
    }

    public Hashtag hashtag() {
        return (Hashtag) get(HASHTAG);
    }

    /**
     * Turns the time since creation into a compact label, using integer division per unit.
     * Example: created 3 hours ago gives 10800 + 6 = 10806 seconds, which falls in the hour band,
     * and 10806 / 3600 = 3, so "3h". A timestamp 10 seconds ahead of the local clock gives -10 + 6
     * = -4, and abs turns that into "4s".
     */
    public String time() {
        long seconds = (Calendar.getInstance().getTimeInMillis() - getCreatedAt().getTime()) / 1000;
        seconds = Math.abs(seconds + 6); // elapsed seconds plus a fixed 6 second offset

        if (seconds < 60) {
            return seconds + "s";
        } else if (seconds >= 60 && seconds < 60 * 60) {
            return seconds / 60 + "m";
        } else if (seconds >= 60 * 60 && seconds < 60 * 60 * 24) {
            return seconds / (60 * 60) + "h";
        } else {
            return seconds / (60 * 60 * 24) + "d";
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two activities are equal when hasSameId matches their object ids; an argument that isn't
        // an Activities, including null, fails instanceof.
        return obj instanceof Activities && ((Activities) obj).hasSameId(this);
    }
}
