/*
 * Models a group in the Parse "Hashtag" class: its owner, admins and shared-with users, its
 * permission flags, its cover photo and its display name. Membership is assembled from three
 * fields (creator, admins and sharedWith), and the role checks compare users only by objectId.
 * Photo delegates its post and comment permission checks here. name() can block on network fetches
 * for the group and its members.
 */
package com.sybevex.android.extra.model;

import com.annimon.stream.Stream;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@ParseClassName("Hashtag")
public class Hashtag extends ParseObject {

    public static final String NAME = "name";
    public static final String INTRO_TEXT = "introText";
    public static final String CREATED_BY = "createdBy";
    public static final String CREATED_AT = "createdAt";
    public static final String ADMINS = "admins";
    public static final String COVER = "cover";
    public static final String ADMIN_INVITE_ONLY = "adminInviteOnly";
    public static final String ADMIN_POST_ONLY = "adminPostOnly";
    public static final String ADMIN_COMMENT_ONLY = "adminCommentOnly";
    public static final String GROUP_TYPE = "groupType";
    public static final String MUTED_PUSH_NOTIFICATIONS = "mutedPushNotifications";
    public static final String SHARED_WITH = "sharedWith"; // Optional list of users this hashtag is shared with

    public int amount = -1;
    public List<Photo> photos;

    public ParseUser createdBy() {
        return getParseUser(CREATED_BY);
    }

    public String introText() {
        return getString(INTRO_TEXT);
    }

    /**
     * Fetches the hashtag if needed and returns its stored name. When that name is null or empty,
     * it concatenates the members' firstName values with no separator, in the set's iteration
     * order, and a member whose fetch fails contributes "". Example: members named "Ann" and "Bo"
     * can give "AnnBo". Any exception during the group fetch ends in an empty string.
     */
    public String name() {
        try {
            String name = "";
            final Hashtag hashtag = (Hashtag) this.fetchIfNeeded();
            name = hashtag.getString(NAME);
            if (name == null || name.isEmpty()) { // Fall back to the members' first names
                name = Stream.of(hashtag.members())
                        .map(user -> {
                            try {
                                return user.fetchIfNeeded().getString("firstName");
                            } catch (ParseException e) {
                                return "";
                            }
                        })
                        .reduce("", (acc, s) -> acc.isEmpty() ? s : acc + s);
            }
            return name;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public Boolean adminInviteOnly() {
        return getBoolean(ADMIN_INVITE_ONLY);
    }

    public Boolean adminPostOnly() {
        return getBoolean(ADMIN_POST_ONLY);
    }

    /**
     * Unlike the two flags above, this one checks availability first and treats an unloaded flag
     * as false.
     */
    public Boolean adminCommentOnly() {
        if (isDataAvailable(ADMIN_COMMENT_ONLY))
            return getBoolean(ADMIN_COMMENT_ONLY);
        else
            return false;
    }

    public List<ParseUser> mutedPushNotifications() {
        return getList(MUTED_PUSH_NOTIFICATIONS);
    }

    /**
     * Returns an unexecuted query for photos whose hashtagsArray contains this hashtag; the caller
     * runs it.
     */
    public ParseQuery<Photo> photos() {
        ParseQuery<Photo> query = ParseQuery.getQuery(Photo.class);
        query.whereEqualTo(Photo.HASHTAGS_ARRAY, this);
        return query;
    }

    public List<ParseUser> admins() {
        return getList(ADMINS);
    }

    public List<ParseUser> sharedWith() {
        return getList(SHARED_WITH);
    }

    public Photo cover() {
        return (Photo) get(COVER);
    }

    public String groupType() {
        return (String) get(GROUP_TYPE);
    }

    /**
     * Compares the result of name(), which may fetch, with a fixed marker that begins with a thin
     * space, so isDraft can trigger the same network work as name().
     */
    public boolean isDraft() {
        if (name().compareTo("\u2009Utkast") == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns an empty set when the object's data isn't loaded. Otherwise it adds the creator, the
     * admins, and those sharedWith users that are neither the owner nor an admin by objectId.
     * Deduplication of the rest depends on ParseUser equality.
     */
    public Set<ParseUser> members() {
        if (!isDataAvailable()) {
            return new HashSet<>();
        }

        Set<ParseUser> query = new HashSet<>();

        ParseUser owner = createdBy();
        if (owner != null) {
            query.add(owner);
        }

        List<ParseUser> admins = admins();
        if (admins != null) {
            query.addAll(admins);
        }

        Set<ParseUser> shared = null;
        if (sharedWith() != null) {
            shared = new HashSet<>();
            for (ParseUser user: sharedWith()) {
                if (!isOwner(user) && !isAdmin(user)) {
                    shared.add(user);
                }
            }
            query.addAll(shared);
        }


        return query;
    }

    /**
     * Orders members with the owner first, then the admins, then the remaining sharedWith users,
     * each group sorted by the users' "name" field. A user without a name makes
     * Objects.requireNonNull throw NullPointerException. The admins list returned by getList is
     * sorted in place.
     */
    public List<ParseUser> sortedMembers()  {

        List<ParseUser> sorted = new ArrayList<>();
        Comparator<ParseUser> byName = (o1, o2) -> Objects.requireNonNull(o1.getString("name")).compareTo(Objects.requireNonNull(o2.getString("name")));

        ParseUser owner = createdBy();
        if (owner != null) {
            sorted.add(owner);
        }

        List<ParseUser> admins = admins();
        if (admins != null && admins.size() > 0) {
            Collections.sort(admins, byName);
            sorted.addAll(admins);
        }

        List<ParseUser> shared = sharedWith();
        if (shared != null && shared.size() > 0) {
            List<ParseUser> sortedShared = new ArrayList<>();
            for (ParseUser user: shared) {
                if (!isOwner(user) && !isAdmin(user)) {
                    sortedShared.add(user);
                }
            }
            Collections.sort(sortedShared, byName);
            sorted.addAll(sortedShared);
        }

        return sorted;
    }

    /**
     * Uses the same banding as Photo.time() but measures from updatedAt. Example: 59 seconds since
     * the last update gives 65 seconds, so "1m".
     */
    public String date() {
        long seconds = (Calendar.getInstance().getTimeInMillis() - getUpdatedAt().getTime()) / 1000;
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
        return obj instanceof Hashtag && ((Hashtag) obj).hasSameId(this);
    }

    /**
     * Matches the candidate by objectId against each admin; a null candidate or a missing admins
     * list gives false.
     */
    public boolean isAdmin(ParseUser toCheck) {
        if (toCheck == null) {
            return false;
        }

        List<ParseUser> admins = admins();
        if (admins != null) {
            for (ParseUser admin : admins) {
                if (admin.getObjectId().equals(toCheck.getObjectId()))
                    return true;
            }
        }
        return false;
    }

    public boolean isOwner(ParseUser toCheck) {
        return toCheck != null &&
                createdBy() != null &&
                createdBy().getObjectId().equals(toCheck.getObjectId());
    }

    public boolean isSimpleMember(ParseUser toCheck) {
        return toCheck != null &&
                isMember(toCheck) &&
                !isOwner(toCheck) &&
                !isAdmin(toCheck);
    }

    /**
     * Rebuilds members() on every call and scans it by objectId, so each check repeats the set
     * assembly.
     */
    public boolean isMember(ParseUser toCheck) {
        if (toCheck == null) {
            return false;
        }

        for (ParseUser user : members()) {
            if (user.getObjectId().equals(toCheck.getObjectId()))
                return true;
        }
        return false;
    }

    /**
     * Allowed when the user is non-null and either the adminPostOnly flag is off or the user is an
     * admin or the owner.
     */
    public boolean isPostAllowed(ParseUser user) {
        return user != null &&
                (!adminPostOnly() ||
                        (isAdmin(user) || isOwner(user)));
    }

    /**
     * Package-private counterpart used by Photo.isCommentAllowed. An unloaded adminCommentOnly
     * flag counts as off, so any non-null user passes.
     */
    boolean isCommentAllowed(ParseUser user) {
        return user != null &&
                (!adminCommentOnly() ||
                        (isAdmin(user) || isOwner(user)));
    }
}
