package com.sybevex.android.network;

import android.content.Context;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;

import bolts.Continuation;
import bolts.Task;

/**
 * Changes to posts and groups that take more than one save.
 */
public class Requests {

    /**
     * Deletes a post: the photo and the other photos of its story.
     */
    public static Task<Void> deletePhoto(Photo photo) {
        return ParseObject.deleteAllInBackground(photo.completeStory());
    }

    /**
     * Adds the user to the group's members, then records the activity and notifies the members.
     */
    public static Task<Void> addUserToHashtag(final Context context, final ParseUser user, final Hashtag hashtag) {
        hashtag.addUnique("sharedWith", user);
        return hashtag.saveInBackground().onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) {
                return Send.addUserToHashtag(context, hashtag, user);
            }
        }).onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) {
                return Push.addUserToHashtag(context, hashtag, user);
            }
        });
    }
}
