/*
 * Shows the post tags whose object ids arrive in the intent's "tags" string array, using a
 * background Parse query. onCreate binds the list and title views before loading, because the
 * query callback writes to both. A result replaces the adapter's tags and sets the title.
 */
package com.sybevex.android.ui.tags

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.extra.adapter.PostTagAdapter
import com.sybevex.android.extra.model.PostTag

class TagsDetailActivity : SybevexActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PostTagAdapter
    private lateinit var toolbarTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tag_detail)

        setupRecyclerView()
        setupToolbar()
        loadTag()
    }

    private fun setupToolbar() {
        toolbarTitle = findViewById(R.id.toolbar_title)
    }

    private fun loadTag() {
        // Without this extra, no query runs and the list stays empty with no title.
        val objectId = intent.getStringArrayExtra("tags")

        if(objectId != null){
            val objectIds = objectId.asList()

            val query = ParseQuery<PostTag>(PostTag::class.java)
            query.whereContainedIn("objectId", objectIds)
            // Returns each tag's parent pointer as a fetched object rather than a bare pointer.
            query.include("parent")
            query.findInBackground(object : FindCallback<PostTag> {
                override fun done(objects: MutableList<PostTag>?, e: ParseException?) {
                    // A null list returns early, leaving the adapter and title unchanged.
                    val doc = objects ?: return
                    adapter.tags = doc
                    toolbarTitle.text = getText(R.string.tags_title)
                }
            })
        }

    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView)
        adapter = PostTagAdapter(this)
        recyclerView.adapter = adapter
    }
}
