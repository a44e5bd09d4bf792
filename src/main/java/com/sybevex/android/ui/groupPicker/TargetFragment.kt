/*
 * Lists every group from DataStore.hashtags and tracks which ones the user has picked as post
 * targets. Row taps come back through TargetRecyclerAdapterCallback, and each handler edits the
 * selected list, rebuilds the rows and passes both to the adapter for a full redraw. When hosted
 * in LibraryActivity, picking a target refreshes its next button and picking a draft starts
 * posting.
 */
package com.sybevex.android.ui.groupPicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.parse.ParseUser
import com.sybevex.android.SybevexFragment
import com.sybevex.android.R
import com.sybevex.android.extra.DataStore
import com.sybevex.android.extra.model.Hashtag
import com.sybevex.android.ui.camera.LibraryActivity

class TargetFragment: SybevexFragment(), TargetRecyclerAdapterCallback {

    private lateinit var adapter: TargetRecyclerAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private var selected: ArrayList<Hashtag> = arrayListOf()

    companion object {

        fun newInstance(preselected: List<Hashtag>): TargetFragment {
            val fragment = TargetFragment()
            // Copied, so later edits here do not change the caller's list.
            fragment.selected = ArrayList(preselected)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.target, container, false)
        // build dataSet
        val data = buildDataSet()

        // create the adapter and configure the recyclerView
        adapter = TargetRecyclerAdapter(data, selected, this)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)

        // use a linear layout manager
        layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Swaps in a fresh empty list rather than clearing, so a list already handed out by
        // selections keeps its contents.
        selected = arrayListOf()
    }

    override fun didSelectTarget(group: Hashtag) {
        // For groups where adminPostOnly() is true, only a current user who passes isOwner or
        // isAdmin may pick them; anyone else gets a toast and the selection stays unchanged.
        if (group.adminPostOnly() && !group.isOwner(ParseUser.getCurrentUser()) && !group.isAdmin(
                ParseUser.getCurrentUser()
            )) {
            Toast.makeText(context, R.string.admin_only_post_alert, Toast.LENGTH_LONG).show()
        } else {
            if (selected.contains(group)) {
                selected.remove(group)
            } else {
                // Only a selection of exactly one draft is dropped, so [D] plus a tap on G gives
                // [G].
                if (selected.size == 1 && selected.first().isDraft()) {
                    // remove the draft group if the user has selected a different target group
                    selected.removeAt(0)
                }
                selected.add(group)
            }

            val data = buildDataSet()
            adapter.update(data, selected)

            val activity = activity
            if (activity is LibraryActivity) {
                activity.refreshTargetNextButton()
            }
        }
    }

    override fun didSelectDraft(group: Hashtag) {
        // A draft always stands alone, so earlier picks are dropped by starting a new list.
        selected = arrayListOf()
        selected.add(group)

        val data = buildDataSet()
        adapter.update(data, selected)

        val activity = activity
        if (activity is LibraryActivity) {
            activity.postPhotos()
        }
    }

    private fun buildDataSet(): ArrayList<TargetDataItem> {
        val items: ArrayList<TargetDataItem> = ArrayList(DataStore.hashtags.map {
            if ((it.isDraft())) {
                TargetDataItem.DraftGroupDataItem(it)
            } else {
                TargetDataItem.TargetGroupDataItem(it)
            }
        })

        return items
    }

    fun update(selected: ArrayList<Hashtag>) {
        // Keeps the caller's list itself, not a copy, so their later edits show here and in the
        // adapter.
        this.selected = selected
        val data = buildDataSet()
        adapter.update(data, selected)
    }

    /**
     * Returns the live list, not a copy.
     */
    val selections: ArrayList<Hashtag>
        get() = selected
}
