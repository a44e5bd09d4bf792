/*
 * Lets the user pick post tags from a two-level expandable list and hands the chosen object ids
 * back to the caller. On creation it groups SybevexUser.postTags into sections, each headed by a
 * top-level tag, and binds them through the inner Adapter. It then seeds selectedTags from the
 * incoming "tags" extra. Group and child checkboxes add or remove ids in that shared set, and
 * tapping a title opens TagsDetailActivity for that one tag. Save returns the set as a "tags"
 * string array with RESULT_OK.
 */
package com.sybevex.android.ui.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.TextView
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.extra.model.PostTag
import com.sybevex.android.extra.model.SybevexUser
import com.sybevex.android.ui.tags.TagsDetailActivity

class ChooseTagsActivity : SybevexActivity() {
    private lateinit var listView: ExpandableListView
    /**
     * Filled by setupTags and read by every Adapter count and getter, so it must be set before the
     * list view gets the adapter.
     */
    private lateinit var tags: List<Section>
    private val adapter: ExpandableListAdapter = Adapter()
    /**
     * Ids of checked tags, kept in insertion order; an id added twice is held once.
     */
    private var selectedTags = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.choose_tags)
        setupToolbar()
        // Must run before setupListView, because the adapter reads tags and a lateinit property
        // throws while unset.
        setupTags()
        setupListView()
        setupPreselectedTags()
    }

    private fun setupPreselectedTags() {
        // A missing extra leaves the set empty rather than failing.
        selectedTags.addAll(intent.getStringArrayExtra("tags") ?: emptyArray())
    }

    private fun setupToolbar() {
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.titleTextView).apply {
            text = getString(R.string.tags_title)
        }
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            onSavePressed()
        }
    }

    private fun onSavePressed() {
        val data = Intent()
        // The set is copied into a plain array because the result extra travels as a String array.
        data.putExtra("tags", selectedTags.toTypedArray())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun setupListView() {
        listView = findViewById(R.id.listView)
        listView.setAdapter(adapter)
    }

    private fun setupTags() {
        val allTags = SybevexUser.postTags
        // Group every tag under its top-level ancestor
        val tree = mutableMapOf<String, MutableList<PostTag>>()
        allTags.forEach {
            val finalParent = findFinalParent(it)
            tree.getOrPut(finalParent.objectId) { mutableListOf() }.add(it)
        }
        // Example: A with no parent, B under A and C under B all land in key A's list, giving
        // Section(A, [B, C]); grandchildren sit flat beside direct children.
        tags = tree.entries.map { entry ->
            val parent = findTagWithId(entry.key)
            // The root is stored in its own list, so it is filtered out here and appears only as
            // the group header.
            val children = entry.value.filter { it.objectId != entry.key }
            Section(
                parent = parent,
                tags = children
            )
        }
    }

    private fun findTagWithId(objectId: String): PostTag {
        // first throws NoSuchElementException when no tag has this id.
        return SybevexUser.postTags.first {
            objectId == it.objectId
        }
    }

    /**
     * Follows parent links up to a tag with no parent; a root tag returns itself.
     */
    private fun findFinalParent(tag: PostTag): PostTag {
        var current = tag
        while (current.parent != null) {
            current = current.parent!!
        }
        return current
    }

    inner class Adapter : BaseExpandableListAdapter() {
        override fun getGroupCount(): Int = tags.size

        override fun getGroup(groupPosition: Int) = tags[groupPosition]

        override fun getChild(groupPosition: Int, childPosition: Int) = tags[groupPosition].tags[childPosition]

        /**
         * Ids are plain positions, in line with hasStableIds returning false.
         */
        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return tags[groupPosition].tags.size
        }

        override fun hasStableIds(): Boolean = false

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            val group= getGroup(groupPosition)
            val view: View
            val holder: GroupViewHolder
            // On first use it inflates the row and caches its views in a holder stored in the
            // view's tag; recycled rows reuse that holder.
            if(convertView == null) {
                view = layoutInflater.inflate(R.layout.tags_group_layout, parent, false)
                holder = GroupViewHolder().apply {
                    titleTextView = view.findViewById(R.id.tags_group_title)
                    checkBox = view.findViewById(R.id.tags_group_checkbox)
                }
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as GroupViewHolder
            }
            with(holder) {
                titleTextView.text = group.parent.name
                titleTextView.setOnClickListener {
                    val intent = Intent(activity, TagsDetailActivity::class.java)
                    intent.putExtra("tags", listOf(group.parent.objectId).toTypedArray())
                    startActivity(intent)
                }
                // Clears the old listener first, so that setting isChecked on a recycled row does
                // not fire the listener of the tag it showed before and change selectedTags.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = selectedTags.contains(group.parent.objectId)
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    if(isChecked) {
                        selectedTags.add(group.parent.objectId)
                    } else {
                        selectedTags.remove(group.parent.objectId)
                    }
                }
            }
            return view
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            val child= getChild(groupPosition, childPosition)
            val view: View
            val holder: ChildViewHolder
            if(convertView == null) {
                view = layoutInflater.inflate(R.layout.tags_child_layout, parent, false)
                holder = ChildViewHolder().apply {
                    titleTextView = view.findViewById(R.id.tags_child_title)
                    checkBox = view.findViewById(R.id.tags_child_checkbox)
                }
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ChildViewHolder
            }
            with(holder) {
                titleTextView.text = child.name
                titleTextView.setOnClickListener {
                    val intent = Intent(activity, TagsDetailActivity::class.java)
                    intent.putExtra("tags", listOf(child.objectId).toTypedArray())
                    startActivity(intent)
                }
                // Same listener reset as for group rows, so recycling a child row cannot toggle
                // another tag's id.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = selectedTags.contains(child.objectId)
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    if(isChecked) {
                        selectedTags.add(child.objectId)
                    } else {
                        selectedTags.remove(child.objectId)
                    }
                }
            }
            return view
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true
    }

    inner class GroupViewHolder {
        lateinit var titleTextView: TextView
        lateinit var checkBox: CheckBox
    }

    inner class ChildViewHolder {
        lateinit var titleTextView: TextView
        lateinit var checkBox: CheckBox
    }

    /**
     * One group: a top-level tag and all of its descendants, flattened.
     */
    inner class Section(
        val parent: PostTag,
        val tags: List<PostTag>
    )
}
