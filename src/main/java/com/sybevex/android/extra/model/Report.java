/*
 * Maps to the Parse class "Flags" and exposes only its field names as constants. Two reports are
 * equal when hasSameId matches their object ids, and a report never equals null.
 */
package com.sybevex.android.extra.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Flags")
public class Report extends ParseObject {

    public final static String FROM_USER = "fromUser";
    public final static String TO_USER = "toUser";
    public static final String MESSAGE = "message";
    public static final String TYPE = "type";
    public static final String PHOTO = "photo";
    public static final String UPDATED_AT = "updatedAt";
    public static final String CREATED_AT = "createdAt";

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof Report && ((Report) obj).hasSameId(this);
    }
}
