/*
 * Shows the users who have and have not seen a post, one group per tab. onCreate reads the user
 * list from the intent, splits it by hasSeenPost into two fixed lists, wires up the list view and
 * the buttons, then calls refreshView. A tab click only changes activeTab and calls refreshView.
 * refreshView recolors both tab buttons and has buildDataSet hand a freshly built item list to the
 * adapter.
 */
package com.sybevex.android.ui.feed.post.seen

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.models.feed.DataPostSeenUser

class PostSeenActivity : SybevexActivity(), View.OnClickListener {

    companion object {
        const val POST_SEEN_USERS_KEY = "POST_SEEN_USERS"
        const val PARSE_OBJ_ID_KEY = "PARSE_OBJ_ID"
    }

    // ID passed in the intent extras.
    private var parseObjectId: String? = null

    private lateinit var adapter: PostSeenRecyclerAdapter

    private lateinit var linearLayoutManager: LinearLayoutManager

    // Items rendered for the active tab.
    private var dataSet: ArrayList<PostSeenDataItem> = ArrayList()

    private var seenUsers: ArrayList<DataPostSeenUser> = ArrayList()
    private var notSeenUsers: ArrayList<DataPostSeenUser> = ArrayList()
    /**
     * Starts on the seen tab, so the first refreshView lists the seen users.
     */
    private var activeTab = ActivePostSeenTab.TAB_POST_SEEN

    enum class ActivePostSeenTab { TAB_POST_SEEN, TAB_POST_NOT_SEEN }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if we are passing the PostSeen Users data.
        if (intent.extras != null) {
            val postSeenUsers = intent.getSerializableExtra(POST_SEEN_USERS_KEY)
            // A missing or non-list extra gives an empty list, and any element that is not a
            // DataPostSeenUser is dropped.
            val users = (postSeenUsers as? ArrayList<*>)?.filterIsInstance<DataPostSeenUser>() ?: ArrayList()

            // Because the check is against true and false exactly, a user whose hasSeenPost is
            // null lands in neither list; for users marked true, false and null, each tab shows
            // one.
            this.seenUsers = ArrayList(users.filter { it.hasSeenPost == true })
            this.notSeenUsers = ArrayList(users.filter { it.hasSeenPost == false })
            this.parseObjectId = intent.getSerializableExtra(PARSE_OBJ_ID_KEY) as? String
        }

        // The layout must be set before the findViewById calls below, or those lookups return null
        // and the calls made on them fail.
        this.setContentView(R.layout.post_seen)

        // Configure the RecyclerView that lists the users.
        this.linearLayoutManager = LinearLayoutManager(this)
        this.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = this.linearLayoutManager
        // The adapter starts with the empty dataSet, and rows only arrive when refreshView runs.
        this.adapter = PostSeenRecyclerAdapter(this.dataSet)
        this.findViewById<RecyclerView>(R.id.recyclerView).adapter = this.adapter

        // Configure the toolbar.
        this.findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.seenByBackView).setOnClickListener(this)

        // Configure the tabs.
        this.findViewById<Button>(R.id.postSeenButton).setOnClickListener(this)
        this.findViewById<Button>(R.id.postNotSeenButton).setOnClickListener(this)

        // This must come after the adapter is assigned, since buildDataSet calls update on the
        // lateinit adapter and would throw if it were still unset.
        this.refreshView()
    }

    override fun onClick(v: View) {
        // Clicks from views with any other id fall through and do nothing.
        when (v.id) {
            R.id.seenByBackView -> this.onBackPressed()
            R.id.postSeenButton -> this.didSelectSeenTab()
            R.id.postNotSeenButton -> this.didSelectNotSeenTab()
        }
    }

    private fun refreshView() {
        // Change the visual appearance of the tab.
        if (this.activeTab === ActivePostSeenTab.TAB_POST_SEEN) {
            findViewById<Button>(R.id.postSeenButton).setTextColor(resources.getColor(R.color.tab_on))
            findViewById<Button>(R.id.postNotSeenButton).setTextColor(resources.getColor(R.color.tab_off))
        } else if (this.activeTab === ActivePostSeenTab.TAB_POST_NOT_SEEN) {
            findViewById<Button>(R.id.postSeenButton).setTextColor(resources.getColor(R.color.tab_off))
            findViewById<Button>(R.id.postNotSeenButton).setTextColor(resources.getColor(R.color.tab_on))
        }

        this.buildDataSet()
    }

    private fun didSelectSeenTab() {
        this.activeTab = ActivePostSeenTab.TAB_POST_SEEN
        this.refreshView()
    }

    private fun didSelectNotSeenTab() {
        this.activeTab = ActivePostSeenTab.TAB_POST_NOT_SEEN
        this.refreshView()
    }

    // Build the data set from the users of the active tab.
    private fun buildDataSet() {
        // A new list is built on each call and handed to the adapter, which replaces its own
        // reference and redraws every row.
        val dataSet: ArrayList<PostSeenDataItem> = ArrayList()

        if (this.activeTab === ActivePostSeenTab.TAB_POST_SEEN) {
            for (user in this.seenUsers) {
                val dataItem = PostSeenDataItem(PostSeenDataItemType.USER, user)
                dataSet.add(dataItem)
            }
        } else if (this.activeTab === ActivePostSeenTab.TAB_POST_NOT_SEEN) {
            for (user in this.notSeenUsers) {
                val dataItem = PostSeenDataItem(PostSeenDataItemType.USER, user)
                dataSet.add(dataItem)
            }
        }

        this.dataSet = dataSet
        this.adapter.update(this.dataSet)
    }
}
