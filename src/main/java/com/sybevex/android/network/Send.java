/*
 * Records hashtag events as Activities objects saved to Parse and edits a hashtag's admin and
 * member lists. Covered events include joining, accepting an invite, posting photos, updating the
 * intro text, leaving and becoming admin. Each activity holds a content string built from
 * localized text, a type string, the hashtag, a sender and a recipient list. usersToNotify builds
 * that list from the hashtag's members, dropping the current user, nulls and duplicates. Saves run
 * in the background and are returned as Tasks or reported through a SaveCallback; newPhotos also
 * sends a push for each hashtag.
 */
package com.sybevex.android.network;

import android.content.Context;

import bolts.Task;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.Activities;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.ui.camera.LibraryActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Send {


    public static final String TAG = "SEND";

    /**
     * The recipients are the other members with the current user appended, so the actor also
     * receives the entry. createdBy is the current user, while fromUser is the user who was added.
     * The content reads current name, "added", added user's name, "to", hashtag name.
     */
    static Task<Void> addUserToHashtag(Context context, Hashtag hashtag, ParseUser user) {
        List<ParseUser> toUsers = usersToNotify(hashtag);
        toUsers.add(ParseUser.getCurrentUser());

        String activityContent = ParseUser.getCurrentUser().get("name") + " " + context.getString(R.string.activities_added) + " " + user.get("name") + " " + context.getString(R.string.activities_to) + " " + hashtag.name();

        Activities activity = ParseObject.create(Activities.class);
        activity.put("createdBy", ParseUser.getCurrentUser());
        activity.put("fromUser", user);
        activity.put("content", activityContent);
        activity.put("toUsers", toUsers);
        activity.put("type", "joinedHashtag");
        activity.put("hashtag", hashtag);
        return activity.saveInBackground();
    }

    /**
     * Same recipient rule as addUserToHashtag, but here the current user is also the sender. The
     * type is likewise joinedHashtag, so an accepted invite and an added user are stored as the
     * same kind of event.
     */
    public static Task<Void> acceptInvite(Context context, Hashtag hashtag) {
        List<ParseUser> toUsers = Send.usersToNotify(hashtag);
        toUsers.add(ParseUser.getCurrentUser());

        String activityContent = ParseUser.getCurrentUser().get("name") + " " + context.getString(R.string.activities_invited_accepted) + " " + hashtag.name();
        Activities activity = ParseObject.create(Activities.class);
        activity.put("fromUser", ParseUser.getCurrentUser());
        activity.put("content", activityContent);
        activity.put("toUsers", toUsers);
        activity.put("type", "joinedHashtag");
        activity.put("hashtag", hashtag);
        return activity.saveInBackground();
    }

    /**
     * Produces one activity and one push for each hashtag. photosHashtags is the union of the
     * hashtags already on the given photos.
     */
    static void newPhotos(Context context,
                          List<Photo> photos,
                          List<String> photoIds,
                          Collection<Hashtag> hashtags,
                          int postType) {
        Set<Hashtag> photosHashtags = new HashSet<>();
        if (photos != null) {
            for (Photo photo : photos) {
                photosHashtags.addAll(photo.hashtagsArray());
            }
        }

        // When editing, hashtags that any existing photo already carries are skipped, so only
        // newly attached hashtags are announced.
        for (Hashtag hashtag : hashtags) {
            if (postType == LibraryActivity.PostType.EDIT.ordinal()
                    && photosHashtags.contains(hashtag)) {
                continue;
            }

            List<ParseUser> toUsers = usersToNotify(hashtag);

            String activity;
            // For ADD, the new-photo count is all ids minus existing photos. For example, 5 ids
            // and 3 photos gives 2, which selects the plural message containing "2"; a count of 1
            // or less uses the singular text. Other post types count every id.
            if (postType == LibraryActivity.PostType.ADD.ordinal()) {
                int numberOfNewPhotos = photoIds.size() - photos.size();

                if (numberOfNewPhotos > 1) {
                    activity = ParseUser.getCurrentUser().getString("name") + " " + context.getString(R.string.activities_new_photos_added_1) + " " + numberOfNewPhotos + " " + context.getString(R.string.activities_new_photos_2) + " " + hashtag.name();
                } else {
                    activity = ParseUser.getCurrentUser().getString("name") + " " + context.getString(R.string.activities_new_photo_added) + " " + hashtag.name();
                }
            } else if (photoIds.size() > 1) {
                activity = ParseUser.getCurrentUser().getString("name") + " " + context.getString(R.string.activities_new_photos_1) + " " + photoIds.size() + " " + context.getString(R.string.activities_new_photos_2) + " " + hashtag.name();
            } else {
                activity = ParseUser.getCurrentUser().getString("name") + " " + context.getString(R.string.activities_new_photo) + " " + hashtag.name();
            }

            Activities activityObject = ParseObject.create(Activities.class);
            activityObject.put("hashtag", hashtag);
            activityObject.put("content", activity);
            // Only the first id becomes the activity's photo. photoIds must be non-empty, or
            // get(0) throws IndexOutOfBoundsException.
            activityObject.put("photo", Photo.createWithoutData(photoIds.get(0)));
            // Only NEW maps to newPhoto; every other post type is stored as addPhoto.
            activityObject.put("type", postType == LibraryActivity.PostType.NEW.ordinal() ? "newPhoto" : "addPhoto");
            activityObject.put("toUsers", toUsers);
            activityObject.put("fromUser", ParseUser.getCurrentUser());
            // Saved without a callback; the push below is sent right away and does not wait for
            // this save.
            activityObject.saveInBackground();

            Push.newPhoto(hashtag, activity);
        }
    }

    /**
     * Removes the user from both the admins and sharedWith lists before a single save; the
     * callback receives that save's outcome.
     */
    public static void removeUser(Hashtag hashtag, ParseUser user, SaveCallback saveCallback) {
        hashtag.removeAll("admins", Collections.singletonList(user));
        hashtag.removeAll("sharedWith", Collections.singletonList(user));
        hashtag.saveInBackground(saveCallback);
    }

    public static Task<Void> makeUserAdmin(Hashtag hashtag, ParseUser user) {
        // addUnique leaves the list unchanged if the user is already an admin.
        hashtag.addUnique("admins", user);
        return hashtag.saveInBackground();
    }

    public static Task<Void> removeUserAdmin(Hashtag hashtag, ParseUser user) {
        hashtag.removeAll("admins", Collections.singletonList(user));
        return hashtag.saveInBackground();
    }

    public static void hashtagChanged(Hashtag hashtag, SaveCallback saveCallback) {
        // When sharedWith is null, nothing is saved and the callback is never invoked.
        if (hashtag.sharedWith() != null) {
            List<ParseUser> toUsers = Send.usersToNotify(hashtag);

            Activities activityObject = ParseObject.create(Activities.class);
            activityObject.put("toUsers", toUsers);
            activityObject.put("type", "introTextUpdated");
            activityObject.put("fromUser", ParseUser.getCurrentUser());
            activityObject.put("hashtag", hashtag);
            activityObject.saveInBackground(saveCallback);
        }
    }

    public static void leaveHashtag(Context context, Hashtag hashtag, SaveCallback saveCallback) {
        List<ParseUser> toUsers = usersToNotify(hashtag);

        String username = String.valueOf(ParseUser.getCurrentUser().get("name"));
        String activity = username + " " + context.getString(R.string.activities_hashtag_left) + " " + hashtag.name();

        Activities activityObject = ParseObject.create(Activities.class);
        activityObject.put("toUsers", toUsers);
        activityObject.put("content", activity);
        activityObject.put("type", "leftHashtag");
        activityObject.put("fromUser", ParseUser.getCurrentUser());
        activityObject.put("hashtag", hashtag);
        activityObject.saveInBackground(saveCallback);
    }

    public static void newAdmin(Hashtag hashtag, ParseUser user, SaveCallback saveCallback) {
        Activities activityObject = ParseObject.create(Activities.class);
        List<ParseUser> toUsers = Send.usersToNotify(hashtag);
        // This text is a fixed English string rather than a localized resource. The sender is the
        // new admin, not the current user.
        String activity = user.get("name") + " became admin of " + hashtag.name();
        activityObject.put("toUsers", toUsers);
        activityObject.put("content", activity);
        activityObject.put("type", "newAdmin");
        activityObject.put("fromUser", user);
        activityObject.put("hashtag", hashtag);
        activityObject.saveInBackground(saveCallback);
    }

    // MARK: - Helpers

    private static List<ParseUser> usersToNotify(Hashtag hashtag) {
        return usersToNotify(Collections.singletonList(hashtag));
    }

    /**
     * Merges members across the hashtags in order, keeping each user's first occurrence.
     */
    private static List<ParseUser> usersToNotify(List<Hashtag> hashtags) {
        ArrayList<ParseUser> toUsers = new ArrayList<>();
        for (Hashtag hashtag : hashtags) {
            for (ParseUser member : hashtag.members()) {
                if (shouldSkipUser(toUsers, member)) {
                    continue;
                }
                toUsers.add(member);
            }
        }
        return toUsers;
    }

    // Skips missing users, the current user and users already in the list.
    private static boolean shouldSkipUser(List<ParseUser> toUsers, ParseUser member) {
        // Users are compared by objectId, so two separate instances of the same user count as one.
        if (member == null || member.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
            return true;
        }

        // Linear scan of the list built so far, so deduplication costs grow with the square of the
        // member count.
        for (ParseUser user : toUsers) {
            if (user.getObjectId().equals(member.getObjectId())) {
                return true;
            }
        }

        return false;
    }
}
