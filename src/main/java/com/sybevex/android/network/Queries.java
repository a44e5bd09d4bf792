/*
 * Builds ParseQuery objects for activities, photos, stories, hashtags and users without running
 * them, leaving execution and often the cache policy to callers. The photo queries differ in how
 * many nested pointers they ask Parse to include, so related users, hashtags, likes and comments
 * arrive filled in. activitiesAll and hashtags refuse to build without a logged-in user, throwing
 * through checkCurrentUser.
 */
package com.sybevex.android.network;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sybevex.android.extra.model.Activities;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;

import java.util.ArrayList;
import java.util.List;

public class Queries {

  /**
   * Empties Parse's cached query results for every query, so the next cache-first lookup in this
   * package goes to the network.
   */
  public static void clearCache() {
    ParseQuery.clearAllCachedResults();
  }

  public static ParseQuery<Activities> activitiesAll() {
    checkCurrentUser("activitiesAll");

    ParseQuery<Activities> query = ParseQuery.getQuery(Activities.class);
    // Equality on the toUsers array matches activities whose recipient list contains the current
    // user.
    query.whereEqualTo("toUsers", ParseUser.getCurrentUser());
    query.addDescendingOrder("createdAt");
    // Returns at most the 200 newest activities; with CACHE_THEN_NETWORK, callbacks can run twice.
    query.setLimit(200);

    query.include("createdAt");
    query.include("fromUser");
    query.include("toUsers");
    query.include("photo");
    query.include("hashtag");
    query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

    return query;
  }

  public static ParseQuery<Photo> photo() {
    ParseQuery<Photo> query = ParseQuery.getQuery(Photo.class);
    query.addDescendingOrder("createdAt");

    query.include("createdBy");

    query.include("hashtagsArray");

    query.include("story");
    // Dotted paths include pointers inside included objects, such as the story's own creator and
    // hashtags.
    query.include("story.createdBy");
    query.include("story.hashtagsArray");

    query.include("hashtagsArray.createdBy");
    query.include("hashtagsArray.admins");
    query.include("hashtagsArray.sharedWith");
    query.include("hashtagsArray.adminCommentOnly");

    query.include("likes");
    query.include("likes.fromUser");

    query.include("taggedUsers");
    query.include("comments");
    query.include("comments.fromUser");

    query.include("tags");
    return query;
  }

  public static ParseQuery<Photo> storyPhotoQuery(Photo story) {
    // Matches photos belonging to the given story, newest first, with deeper includes than
    // photo(), reaching comment hashtags, tag parents and kid pointers.
    ParseQuery<Photo> query = ParseQuery.getQuery(Photo.class);
    query.addDescendingOrder("createdAt");

    query.include("createdBy");

    query.include("hashtagsArray");
    query.include("hashtagsArray.createdBy");
    query.include("hashtagsArray.admins");
    query.include("hashtagsArray.sharedWith");

    query.include("story");
    query.include("story.hashtagsArray");
    query.include("story.createdBy");
    query.include("story.taggedUsers");
    query.include("story.kid");

    query.include("likes");
    query.include("likes.fromUser");

    query.include("taggedUsers");
    query.include("comments");
    query.include("comments.fromUser");

    query.include("comments.toUsers");
    query.include("comments.hashtag");
    query.include("comments.hashtag.createdBy");
    query.include("comments.hashtag.admins");
    query.include("comments.hashtag.sharedWith");

    query.include("tags");
    query.include("tags.name");
    query.include("tags.parent");

    query.include("kid");

    // Equality with false leaves out photos that have no inStory value, unlike
    // hashtagPhotosQuery's not-equal-to-true test, which keeps them.
    query.whereEqualTo("inStory", false);

    ArrayList<Photo> storyArray = new ArrayList<>();
    storyArray.add(story);
    // whereContainsAll with a one-element list matches photos whose story array contains this
    // story.
    query.whereContainsAll("story", storyArray);

    return query;
  }

  public static ParseQuery<Photo> hashtagPhotosQuery(Hashtag hashtag, boolean excludeStories) {
    ParseQuery<Photo> query = ParseQuery.getQuery(Photo.class);
    query.whereEqualTo("hashtagsArray", hashtag);
    query.addDescendingOrder("createdAt");

    if (excludeStories) {
      // Not-equal-to-true keeps photos where inStory is false or unset.
      query.whereNotEqualTo("inStory", true);
    }

    query.include("hashtagsArray");
    query.include("story");
    query.include("story.createdBy");
    query.include("likes");
    query.include("likes.fromUser");

    query.include("createdBy");
    query.include("comments");
    query.include("comments.fromUser");

    query.include("tags");
    return query;
  }

  public static ParseQuery<Hashtag> hashtags() {
    checkCurrentUser("hashtags");

    // The two queries are combined with or: hashtags shared with the current user or created by
    // them; a hashtag matching both is returned once.
    List<ParseQuery<Hashtag>> queries = new ArrayList<>();
    ParseQuery<Hashtag> queryHashtagSO = ParseQuery.getQuery(Hashtag.class);
    queryHashtagSO.whereEqualTo("sharedWith", ParseUser.getCurrentUser());
    queries.add(queryHashtagSO);

    ParseQuery<Hashtag> queryHashtagCB = ParseQuery.getQuery(Hashtag.class);
    queryHashtagCB.whereEqualTo("createdBy", ParseUser.getCurrentUser());
    queries.add(queryHashtagCB);

    ParseQuery<Hashtag> query = ParseQuery.or(queries);
    query.orderByAscending("name");
    query.include("createdBy");
    query.include("admins");
    query.include("sharedWith");
    query.include("cover");

    // Caps the result at 1000 hashtags, sorted by name.
    query.setLimit(1000);
    return query;
  }

  public static ParseQuery<ParseUser> userQuery(String userHandler) {
    ParseQuery<ParseUser> queryUsers = ParseQuery.getQuery(ParseUser.class);
    // Exact match on username.
    queryUsers.whereEqualTo("username", userHandler);
    return queryUsers;
  }

  public static ParseQuery<ParseUser> userQueryById(String userId) {
    ParseQuery<ParseUser> queryUsers = ParseQuery.getQuery(ParseUser.class);
    // Matches by objectId, so it yields at most one user.
    queryUsers.whereEqualTo("objectId", userId);
    return queryUsers;
  }

  private static void checkCurrentUser(String error) {
    if (ParseUser.getCurrentUser() == null) {
      // InternalError is an Error, not an Exception, so callers catching Exception don't stop it.
      throw new InternalError("Getting" + error + "query without currentUser");
    }
  }

}
