/*
 * Runs Parse queries and the "feed" cloud function for hashtags, photos, comments, users and
 * activities, returning either bolts Tasks or results through Parse callbacks. The hashtag, photo
 * and user lookups come in pairs: the Task form sets the cache policy and runs the query, and the
 * callback form chains a continuation that passes the Task's result and error to the listener.
 * Each method picks its own cache policy. parseObjectkeysForUI checks which keys are loaded before
 * fetching, and delivers the object on the UI thread after a fetch.
 */
package com.sybevex.android.network;

import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sybevex.android.extra.model.Activities;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class Fetch {

  private static final String TAG = "FETCH";

  /**
   * Receives the object once its keys are usable; only parseObjectkeysForUI calls it.
   */
  public interface UICallback<T extends ParseObject> {
    void performUIActions(T parseObject);
  }

  public static void hashtag(String objectId, boolean networkOnly, final GetCallback<Hashtag> listener) {
    hashtag(objectId, networkOnly).continueWith(new Continuation<Hashtag, Void>() {
      @Override
      public Void then(Task<Hashtag> task) {
        // continueWith runs on success, failure and cancellation alike, so the listener gets a
        // result with a null error, a null result with the error, or both null if the task was
        // cancelled.
        listener.done(task.getResult(), (ParseException) task.getError());
        return null;
      }
    });
  }

  public static Task<Hashtag> hashtag(String objectId, boolean networkOnly) {
    ParseQuery<Hashtag> query = ParseQuery.getQuery(Hashtag.class);
    // Each include returns the pointed-to object with its data instead of a bare pointer.
    query.include("sharedWith");
    query.include("createdBy");
    query.include("admins");
    query.include("cover");
    // networkOnly skips the local query cache. Otherwise a cached result is used, else the
    // network (the Task API refuses CACHE_THEN_NETWORK).
    if (networkOnly) {
      query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
    } else {
      query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
    }

    return query.getInBackground(objectId);

  }

  public static void photo(String objectId, boolean networkOnly, final GetCallback<Photo> listener) {
    photo(objectId, networkOnly).continueWith(new Continuation<Photo, Void>() {
      @Override
      public Void then(Task<Photo> task) {
        listener.done(task.getResult(), (ParseException) task.getError());
        return null;
      }
    });
  }

  public static Task<Photo> photo(String objectId, boolean networkOnly) {
    // Queries.photo() supplies the include list and ordering; only the cache policy is set here.
    ParseQuery<Photo> query = Queries.photo();
    if (networkOnly) {
      query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
    } else {
      query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
    }

    return query.getInBackground(objectId);
  }

  /**
   * Runs the shared hashtags query without setting a cache policy.
   */
  public static void hashtagsAll(FindCallback<Hashtag> callback) {
    Queries.hashtags().findInBackground(callback);
  }

  public static void hashtags(boolean networkOnly, FindCallback<Hashtag> callback) {
    ParseQuery<Hashtag> query = Queries.hashtags();
    if (networkOnly) {
      query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
    } else {
      // CACHE_THEN_NETWORK can invoke the callback twice, first with cached results and then with
      // the network result, so the callback must handle a second call.
      query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
    }

    query.findInBackground(callback);
  }

  public static void nrPhotosInHashtag(Hashtag hashtag, CountCallback callback) {
    hashtag.photos().countInBackground(callback);
  }

  public static void allPhotosInHashtag(Hashtag hashtag, FindCallback<Photo> callback) {
    ParseQuery<Photo> query = ParseQuery.getQuery(Photo.class);
    // Equality on an array field matches photos whose hashtagsArray contains this hashtag.
    query.whereEqualTo("hashtagsArray", hashtag);
    query.addDescendingOrder("createdAt");
    query.findInBackground(callback);
  }

  public static Task<List<Photo>> feed(int skip) {
    Map<String, Object> params = new HashMap<>();
    params.put("skip", skip);
    Task<List<Photo>> task = ParseCloud.callFunctionInBackground("feed", params);
    // This continuation only logs the list size and its own task is discarded, so the caller
    // receives the unmodified cloud call task.
    task.onSuccess(new Continuation<List<Photo>, Void>() {
      @Override
      public Void then(Task<List<Photo>> task) {
        Log.d(TAG, "then: " + task.getResult().size());
        return null;
      }
    });
    return task;
  }

  public static void comments(Photo photo, int limit,
                              boolean ascending, FindCallback<Activities> callback) {

    ParseQuery<Activities> query = ParseQuery.getQuery(Activities.class);
    query.whereEqualTo("photo", photo);
    query.whereEqualTo("type", "comment");
    query.include("fromUser");

    // Any negative limit, such as -1, leaves the server's default limit in place; zero or more is
    // applied as given.
    if (limit > -1) {
      query.setLimit(limit);
    }

    if (ascending) {
      query.addAscendingOrder("createdAt");
    } else {
      query.addDescendingOrder("createdAt");
    }

    // NETWORK_ELSE_CACHE asks the server first and falls back to cached results only when the
    // network call fails.
    query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    query.findInBackground(callback);
  }

  // Reloads the given user; a cancelled task is returned for a null user.
  public static Task<ParseUser> user(ParseUser userToLoad) {
    if (userToLoad == null) {
      return Task.cancelled();
    }

    ParseQuery<ParseUser> query = ParseQuery.getQuery(ParseUser.class);
    query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    // Only the object id of userToLoad is read; the user is queried afresh by that id.
    return query.getInBackground(userToLoad.getObjectId());
  }

  public static void user(ParseUser userToLoad, final GetCallback<ParseUser> callback) {
    user(userToLoad).continueWith(new Continuation<ParseUser, Void>() {
      @Override
      public Void then(Task<ParseUser> task) {
        callback.done(task.getResult(), (ParseException) task.getError());
        return null;
      }
    });
  }

  /**
   * @param includeCurrentUser <tt>true</tt> if the current user may be part of the result.
   *                           <tt>false</tt> if the current user should be excluded
   */
  public static void users(boolean includeCurrentUser, String filter, FindCallback<ParseUser> callback) {
    ParseQuery<ParseUser> queryUsers = ParseQuery.getQuery(ParseUser.class);

    // filter must be non-null because length() is called on it; an empty filter adds no name
    // constraint. quoteReplacement escapes backslashes and dollar signs before the text reaches
    // whereContains.
    if (filter.length() > 0) {
      queryUsers.whereContains("name", Matcher.quoteReplacement(filter));
    }
    if (!includeCurrentUser) {
      // Dereferences the current user, so excluding it requires someone to be logged in.
      queryUsers.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
    }

    queryUsers.addDescendingOrder("createdAt");
    // At most 50 users, newest accounts first.
    queryUsers.setLimit(50);

    // The callback may run twice, once with cached and once with network results.
    queryUsers.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
    queryUsers.findInBackground(callback);
  }

  /**
   * Gathers every Activities row pointing at the photo, always from the network, as a Task.
   */
  static Task<List<Activities>> allActivitiesForRemovalOfPhoto(Photo photo) {
    ParseQuery<Activities> query = allActivitiesForRemovalOfPhotoQuery(photo);
    return query.findInBackground();
  }

  private static ParseQuery<Activities> allActivitiesForRemovalOfPhotoQuery(Photo photo) {
    ParseQuery<Activities> query = ParseQuery.getQuery(Activities.class);
    query.whereEqualTo("photo", photo);
    query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
    return query;
  }

  /**
   * With no keys, or with all keys loaded, the callback runs at once on the calling thread.
   * Otherwise it runs on the UI thread after a successful fetch.
   */
  public static <T extends ParseObject> void parseObjectkeysForUI(final T parseObject,
                                                                  final UICallback<T> callback,
                                                                  String ... keys
  ) {
    boolean dataIsAvailable = true;
    // Stops at the first key that is not loaded; one missing key is enough to trigger a fetch.
    for ( String key : keys) {
      if (!parseObject.isDataAvailable(key)) {
        dataIsAvailable = false;
        break;
      }
    }

    if (dataIsAvailable) {
      callback.performUIActions(parseObject);
    } else {
      parseObject.fetchIfNeededInBackground().continueWith(new Continuation<ParseObject, Void>() {
        @Override
        public Void then(Task<ParseObject> task) {
          // Faulted and cancelled tasks also count as completed; they are logged or skipped so the
          // callback never receives a null result.
          if (task.isFaulted()) {
            Log.e(TAG, "parseObjectkeysForUI: fetch failed", task.getError());
          } else if (!task.isCancelled()) {
            callback.performUIActions((T) task.getResult());
          }
          return null;
        }
      }, Task.UI_THREAD_EXECUTOR);
    }

  }

}
