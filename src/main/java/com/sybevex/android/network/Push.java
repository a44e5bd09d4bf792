/*
 * Composes notification texts for hashtag and photo events and sends them through the "push" cloud
 * function to lists of user ids. Each event method builds its message from a user name, a
 * localized string resource and the hashtag name, picks recipients, and hands both to sendPush.
 * Group events take recipients from usersToNotify, which removes muted members and the current
 * user. sendPush returns a Task and, when given a SendCallback, also reports the outcome through
 * it. Most methods dereference ParseUser.getCurrentUser(), so they expect a logged-in user.
 */
package com.sybevex.android.network;

import android.content.Context;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SendCallback;
import com.sybevex.android.Sybevex;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Push {

  public static final String TAG = "Sybevex.Push";

  public static void invite(final Context context, ParseUser invitedUser, Hashtag hashtag,
                            SendCallback callback
  ) {

    // Only logs; invitedUser must be non-null since get() is called on it.
    Log.d("PushInvite", "You are trying to invite: " + invitedUser.get("name"));

    String message = ParseUser.getCurrentUser().getString("name")
        + " " + context.getString(R.string.activities_invited)
        + " " + hashtag.name();

    // The invited user is the only recipient, and the hashtag's muted list is not consulted.
    sendPush(message, Collections.singletonList(invitedUser), callback);
  }

  public static Task<Void> inviteAccepted(final Context context, Hashtag hashtag) {
    String message = ParseUser.getCurrentUser().getString("name")
        + " " + context.getString(R.string.activities_invited_accepted)
        + " " + hashtag.name();
    // With a null callback, sendPush uses onSuccess, so a failed push surfaces as a faulted
    // returned Task.
    return sendPush(message, usersToNotify(hashtag), null);
  }

  static Task<Void> addUserToHashtag(final Context context, Hashtag hashtag, ParseUser targeUser) {
    // get() rather than getString() is used for the names, so string concatenation converts
    // whatever value is stored.
    String message = ParseUser.getCurrentUser().get("name")
        + " " + context.getString(R.string.activities_added)
        + " " + targeUser.get("name")
        + " " + context.getString(R.string.activities_to)
        + " " + hashtag.name();

    return sendPush(message, usersToNotify(hashtag), null);
  }

  public static void hashtagChanged(final Context context, Hashtag hashtag, SendCallback callback) {
    String message = ParseUser.getCurrentUser().getString("name")
        + " " + context.getString(R.string.activities_hashtag_edited)
        + " " + hashtag.name();
    sendPush(message, usersToNotify(hashtag), callback);
  }

  public static void leaveHashtag(final Context context, Hashtag hashtag, SendCallback callback) {
    String message = ParseUser.getCurrentUser().getString("name")
        + " " + context.getString(R.string.activities_hashtag_left)
        + " " + hashtag.name();
    sendPush(message, usersToNotify(hashtag), callback);
  }

  public static void likedPhoto(Photo photo) {
    // Liking one's own photo sends nothing.
    if (photo.createdBy().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
      return;
    }
    // A null message sends only the silent part of the payload: content-available and the badge
    // increment, with no alert text or sound.
    sendPush(null, Collections.singletonList(photo.createdBy()), null);
  }

  public static void becomeAdmin(
    Context context, ParseUser userBecomingAdmin, Hashtag hashtag, SendCallback callback) {

    String message = userBecomingAdmin.getString("name")
        + " " + context.getString(R.string.activities_hashtag_admin)
        + " " + hashtag.name();

    // A failure while reading the muted list is logged and treated as no muted users.
    List<ParseUser> mutedUsers = new ArrayList<>();

    try {
      if (hashtag.mutedPushNotifications() != null) {
        mutedUsers.addAll(hashtag.mutedPushNotifications());
      }
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }

    List<ParseUser> usersToNotify = new ArrayList<>();

    // Only the hashtag creator is notified, and only when not muted and not the current user;
    // otherwise the push goes to an empty list.
    if (hashtag.createdBy() != null) {
      ParseUser hashtagCreator = hashtag.createdBy();
      boolean canAddCreator = true;
      // The scan continues after a match; any match clears the flag.
      for (ParseUser mutedUser : mutedUsers) {
        if (mutedUser.getObjectId().equals(hashtagCreator.getObjectId())) {
          canAddCreator = false;
        }
      }
      if (hashtagCreator.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
        canAddCreator = false;
      }
      if (canAddCreator) {
        usersToNotify.add(hashtagCreator);
      }
    }

    sendPush(message, usersToNotify, callback);
  }

  public static void removeUserFromHashtag(
    Context context, Hashtag hashtag, ParseUser removedUser, SendCallback callback) {

    String message = ParseUser.getCurrentUser().getString("name")
        + " " + context.getString(R.string.activities_hashtag_kicked)
        + " " + hashtag.name();

    // Only the removed user is notified, muted or not.
    sendPush(message, Collections.singletonList(removedUser), callback);
  }

  static void newPhoto(Hashtag hashtag, String alertText) {
    sendPush(alertText, usersToNotify(hashtag), null);
  }

  private static Task<Void> sendPush(final String message, List<ParseUser> users, final SendCallback callback) {

    Map<String, Object> alertData = new HashMap<>();
    // Sound and alert text are added only when there is a message.
    if (message != null) {
      alertData.put("sound", "default");
      alertData.put("alert", message);
    }
    // content-available and the badge increment go into every payload, with or without a message.
    alertData.put("content-available", 1);
    alertData.put("badge", "Increment");

    List<String> userIDs = new ArrayList<>();
    // Only object ids are sent; the cloud function receives them under "users".
    for (ParseUser user : users) {
      userIDs.add(user.getObjectId());
    }

    Map<String, Object> params = new HashMap<>();
    params.put("alert", alertData);
    params.put("users", userIDs);

    final Task<Object> task = ParseCloud.callFunctionInBackground("push", params);
    // With a callback, continueWith reports every outcome: a ParseException is passed on, while
    // success, cancellation or any other error type reach the callback as null. The returned Task
    // then completes without an error.
    if (callback != null) {
      return task.continueWith(new Continuation<Object, Void>() {
        @Override
        public Void then(Task<Object> task) {
          if (task.getError() instanceof ParseException) {
            callback.done((ParseException) task.getError());
          } else {
            callback.done(null);
          }
          return null;
        }
      });
    } else {
      // Without a callback, onSuccess carries a failure or cancellation through to the returned
      // Task, where callers can observe it.
      return task.onSuccess(new Continuation<Object, Void>() {
        @Override
        public Void then(Task<Object> task) {
          return null;
        }
      });
    }
  }

  /**
   * Members, minus muted users and the current user, with duplicates filtered by
   * Sybevex.containsUser rather than by the HashSet alone. Order is unspecified. If reading members
   * fails, the users gathered so far are returned.
   */
  private static ArrayList<ParseUser> usersToNotify(Hashtag hashtag) {

    Set<ParseUser> usersToNotify = new HashSet<>();
    Set<ParseUser> mutedUsers = new HashSet<>();

    if (hashtag.mutedPushNotifications() != null) {
      for (ParseUser mutedUser : hashtag.mutedPushNotifications()) {
        try {
          mutedUsers.add(mutedUser);
        } catch (Exception e) {
          Log.e(TAG, e.toString());
        }
      }
    }

    try {
      // Null members are skipped. getCurrentUser() is read inside the try, so with no logged-in
      // user the first unmuted non-null member throws, the error is logged, and the list stays
      // empty.
      for (ParseUser user : hashtag.members()) {
        if (user != null && !Sybevex.containsUser(mutedUsers, user)
            && !ParseUser.getCurrentUser().getObjectId().equals(user.getObjectId())
            && !Sybevex.containsUser(usersToNotify, user)) {
          usersToNotify.add(user);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }

    return new ArrayList<>(usersToNotify);
  }
}
