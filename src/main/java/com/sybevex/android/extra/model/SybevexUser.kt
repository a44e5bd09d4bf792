package com.sybevex.android.extra.model

import android.util.Log
import bolts.Task
import com.parse.ParseObject
import com.parse.ParseUser
import java.util.Locale

/**
 * Helper class for SybevexUser-specific stuff.
 */
class SybevexUser {

    companion object {
        // Parse fields
        const val CREATED_AT = "createdAt"
        const val FACEBOOK_ID = "fbId"
        const val FIRST_NAME = "firstName"
        const val LAST_NAME = "lastName"
        const val PROFILE_PIC = "profilePicture"
        const val POST_TAGS = "postTags"
        const val PARENT = "parent"
        const val NAME = "name"
        const val THUMBNAIL_PIC = "thumbnailProfilePicture"
        const val UPDATED_AT = "updatedAt"
        const val USERNAME = "username"

        @JvmStatic
        var exportRestrictedTo: List<String>? = null

        /**
         * The currently logged in user's post tags.
         */
        @JvmStatic
        var postTags: List<PostTag> = listOf()

        /**
         * Array of the current user's allowed modules.
         */
        @JvmStatic
        var modules: Array<String> = arrayOf()

        /**
         * Array of prohibitions to perform certain actions
         */
        @JvmStatic
        var prohibitions: Array<String> = arrayOf()

        /**
         * Array of the current users allowed roles (teacher, guardian etc...)
         */
        @JvmStatic
        var roles: Array<String> = arrayOf()

        @JvmStatic
        var featureToggles: Array<String> = arrayOf()

        /**
         * Clear the permissions.
         */
        @JvmStatic
        fun clear() {
            exportRestrictedTo = null
            this.modules = arrayOf()
            this.prohibitions = arrayOf()
            this.roles = arrayOf()
        }

        /**
         * Returns the logged in user.
         */
        @JvmStatic
        val loggedInUser: ParseUser? get() {
            val user: ParseUser? = ParseUser.getCurrentUser()
            if (!validUser(user)) { return null }
            return user
        }

        /**
         * Determines if the user that is logged in is valid or if it should be discarded.
         */
        @JvmStatic
        fun validUser(user: ParseUser?): Boolean {
            // All four checks must pass. A session user missing any of these fields is reported as
            // not logged in by getLoggedInUser().
            if (user == null || user.username == null) {
                return false
            }
            if (user.get(NAME) == null) {
                return false
            }
            if (user.get(FIRST_NAME) == null) {
                return false
            }
            if (user.get(LAST_NAME) == null) {
                return false
            }
            return true
        }

        /**
         * Calculates the username to be displayed: the name without spaces, lower-cased.
         */
        @JvmStatic
        fun displayUsername(user: ParseUser): String {
            val nameWithSpaces = user.getString(NAME)
            return if (nameWithSpaces != null) {
                // Only plain spaces are removed, and lower-casing follows the device locale. For
                // example, "Anna Maria" becomes "annamaria".
                nameWithSpaces.replace(" ".toRegex(), "").lowercase(Locale.getDefault())
            } else {
                ""
            }
        }

        /**
         * Load the post tags for the user and their parents
         */
        @JvmStatic
        fun loadPostTags() {
            // This runs off the main thread because loadPostTags(user) does blocking fetches. If
            // no valid user is logged in, postTags keeps its previous value.
            Task.callInBackground {
                val user = SybevexUser.loggedInUser
                if (user != null) {
                    val postTags = sortTags(loadPostTags(user))
                    SybevexUser.postTags = postTags
                }
            }.continueWith { task ->
                if (task.isFaulted) {
                    Log.e("SybevexUser", "Loading post tags failed", task.error)
                }
                null
            }
        }

        /**
         * Every tag must have a non-null name. A null name on either side throws instead of
         * sorting.
         */
        private val nameSort = Comparator<PostTag> { p1, p2 ->
            p1?.name?.compareTo(p2?.name!!)!!
        }

        /**
         * Sorts post tags by name and groups each tag with the tags sharing its parent (a tag
         * without parent is grouped under itself); each group is sorted by name.
         */
        internal fun sortTags(tags: List<PostTag>): List<PostTag> {
            // Groups keep the order in which their first tag appears in the name-sorted list. For
            // example, Art (parent P), Bio (no parent) and Zoo (parent P) come out as Art, Zoo,
            // Bio. A root tag whose objectId is P joins the group of its children.
            val pairs = tags.sortedWith(nameSort).groupBy {
                it.parent?.objectId ?: it.objectId
            }.map { (key, value) ->
                key to value
            }.asSequence()

            val result: MutableList<PostTag> = mutableListOf()

            pairs.forEach { (_, value) ->
                val sorted = value.sortedWith(nameSort)
                result.addAll(sorted)
            }

            return result
        }

        /**
         * Load the post tags for the user and their parents.
         *
         * @param user The logged in user.
         * @return A non null list of post tags for the user and their parents.
         */
        internal fun loadPostTags(user: ParseUser): List<PostTag> {
            // A missing POST_TAGS list is treated as empty, so the result is never null.
            val tags = user.getList<PostTag>(POST_TAGS) ?: mutableListOf()
            // This fetch blocks, so it only belongs on a background thread, as used from
            // loadPostTags().
            val postTags = ParseObject.fetchAllIfNeeded(tags)
            val postTagParents: MutableList<ParseObject> = mutableListOf()
            postTags.forEach { postTag ->
                postTag.parent?.let { postTagParents.add(it) }
            }
            // All parents are fetched in one batch rather than one call per tag.
            ParseObject.fetchAllIfNeeded(postTagParents)
            // The recursion stops at the first user without a PARENT. The user's own tags come
            // before their ancestors' tags, and a tag held by both appears twice.
            val fetchedParent = (user.getParseUser(PARENT))?.fetchIfNeeded() ?: return postTags

            return postTags + loadPostTags(fetchedParent)
        }

        /**
         * Determines if the current logged in user has the presence module and the teacher role.
         *
         * @return if the user can see presence taking options.
         */
        @JvmStatic
        fun hasPresence(): Boolean {
            // modules and roles start empty, so every module check returns false until they are
            // set.
            return modules.contains("presence") && roles.contains("teacher")
        }

        /**
         * Determines if the current logged in user should see the schedule.
         *
         * @return if the user can see the student schedules.
         */
        @JvmStatic
        fun hasSchedule(): Boolean {
            return modules.contains("schedule") && (roles.contains("teacher") || roles.contains("guardian"))
        }

        /**
         * Determines if the current logged in user should see the school calendar
         */
        @JvmStatic
        fun hasCalendar(): Boolean {
            return modules.contains("calendar")
        }

        /**
         * Determines if the current logged in user should see the school food menu
         */
        @JvmStatic
        fun hasFoodMenu(): Boolean {
            return modules.contains("menu")
        }

        @JvmStatic
        fun hasSKA(): Boolean {
            return modules.contains("ska")
        }

        /**
         * Determine if the user is allowed to change the group photo
         */
        @JvmStatic
        fun canChangeGroupPhoto(group: Hashtag, user: ParseUser): Boolean {
            return group.isOwner(user) || group.isAdmin(user)
        }

        // Permissions

        @JvmStatic
        fun canUseGoogleTranslate(): Boolean {
            // Permissions default to allowed. An empty prohibitions array allows everything, and
            // names must match exactly, including case.
            return !this.prohibitions.contains("CannotUseGoogleTranslate")
        }

        @JvmStatic
        fun canChangePassword(): Boolean {
            return !this.prohibitions.contains("CannotChangePassword")
        }

        @JvmStatic
        fun canChangeName(): Boolean {
            return !this.prohibitions.contains("CannotChangeName")
        }

        @JvmStatic
        fun canChangeEmail(): Boolean {
            return !this.prohibitions.contains("CannotChangeEmail")
        }

        @JvmStatic
        fun canCreateGroup(): Boolean {
            return !this.prohibitions.contains("CannotCreateGroup")
        }

        @JvmStatic
        fun canDeleteGroup(group: Hashtag): Boolean {
            if (this.prohibitions.contains("CannotDeleteGroup")) {
                return false
            }
            // Any group that has a type cannot be deleted, whatever the prohibitions say.
            return group.groupType() == null
        }

        @JvmStatic
        fun canChangeAdminStatus(group: Hashtag): Boolean {
            // The same prohibition also gates canChangeMembership.
            if (this.prohibitions.contains("CannotAlterGroupMembers")) {
                return false
            }
            return group.groupType() == null
        }

        @JvmStatic
        fun canChangeMembership(group: Hashtag, user: ParseUser): Boolean {
            if (this.prohibitions.contains("CannotAlterGroupMembers")) {
                return false
            }
            val groupType = group.groupType()
            // Only plain groups (no type) and "child-group" groups allow membership changes.
            if (groupType != null && groupType != "child-group") {
                return false
            }
            // A simple member qualifies only when adminInviteOnly() is exactly false.
            return group.isOwner(user) || group.isAdmin(user) ||
                    (group.isSimpleMember(user) && group.adminInviteOnly() == false)
        }

        @JvmStatic
        fun canJoinGroup(): Boolean {
            return !this.prohibitions.contains("CannotJoinOrLeaveGroup")
        }

        @JvmStatic
        fun canLeaveGroup(group: Hashtag): Boolean {
            if (this.prohibitions.contains("CannotJoinOrLeaveGroup")) {
                return false
            }
            return group.groupType() == null
        }

        @JvmStatic
        fun canChangeGroupName(group: Hashtag, user: ParseUser): Boolean {
            if (this.prohibitions.contains("CannotChangeGroupName")) {
                return false
            }
            val groupType = group.groupType()
            if (groupType != null && groupType != "child-group") {
                return false
            }
            return group.isOwner(user) || group.isAdmin(user)
        }

        @JvmStatic
        fun canChangeGroupDescription(group: Hashtag, user: ParseUser): Boolean {
            if (this.prohibitions.contains("CannotChangeGroupDescription")) {
                return false
            }
            if (group.groupType() != null) {
                return false
            }
            return group.isOwner(user) || group.isAdmin(user)
        }

        @JvmStatic
        fun canChangeGroupOwner(group: Hashtag, user: ParseUser): Boolean {
            // The same prohibition also gates canChangeGroupAccessControl.
            if (this.prohibitions.contains("CannotChangeGroupAccessControl")) {
                return false
            }
            if (group.groupType() != null) {
                return false
            }
            if (!group.isOwner(user)) {
                return false
            }
            // A group with exactly one member is refused.
            return group.members().size != 1
        }

        @JvmStatic
        fun canChangeGroupAccessControl(group: Hashtag, user: ParseUser): Boolean {
            if (this.prohibitions.contains("CannotChangeGroupAccessControl")) {
                return false
            }
            if (group.groupType() != null) {
                return false
            }
            return group.isOwner(user) || group.isAdmin(user)
        }

        @JvmStatic
        fun canUseSeenBy(): Boolean {
            return !this.prohibitions.contains("CannotUseSeenBy")
        }

        @JvmStatic
        fun hasFeatureToggle(toggle: String): Boolean {
            return this.featureToggles.contains(toggle)
        }

    }
}
