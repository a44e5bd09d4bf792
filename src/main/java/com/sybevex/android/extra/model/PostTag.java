/*
 * Models a "PostTag" record with a name, a text and an optional parent PostTag, so tags can form a
 * chain through getParent.
 */
package com.sybevex.android.extra.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("PostTag")
public class PostTag extends ParseObject {

    public String getName() {
        return getString(NAME);
    }

    public String getText() {
        return getString(TEXT);
    }
    public PostTag getParent() {
        return (PostTag) getParseObject(PARENT);
    }

    public static final String NAME = "name";
    public static final String TEXT = "text";
    public static final String PARENT = "parent";
}
