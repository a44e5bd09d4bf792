/*
 * Helpers for ChooseTagsActivity: launching it, and mapping tag ids or Parse objects to lists for
 * display.
 */
package com.sybevex.android.ui.camera

import android.app.Activity
import android.content.Intent
import com.parse.ParseObject
import com.sybevex.android.extra.model.SybevexUser

class TagsHelper {
    fun showChooseTags(activity: Activity, selectedTags: List<String>) {
        val intent = Intent(activity, ChooseTagsActivity::class.java)
        intent.putExtra("tags", selectedTags.toTypedArray())
        // The picked ids come back to this activity's onActivityResult under request code 43.
        activity.startActivityForResult(intent, 43)
    }

    fun getDisplayableTags(newValue: List<String>): List<String> {
        // Ids with no matching tag are dropped.
        return newValue.mapNotNull { tagId ->
            val tag = SybevexUser.postTags.find { it.objectId == tagId }
            tag?.name
        }
    }

    fun getObjectIds(tags: List<ParseObject>): List<String> {
        return tags.map { it.objectId }
    }
}
