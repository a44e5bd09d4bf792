/*
 * Shows one hashtag group's photos in a grid with pull-to-refresh, fed by a PhotoProvider.
 * onCreate reads the group from the arguments, subscribes to two reload broadcasts and registers
 * the provider callback. It must run before onCreateView, which builds the adapter from the
 * provider's key and starts the first fetch. Fetches start in getItems or in the scroll listener
 * when the end of the grid shows, and both end in the provider callback, which stops the spinner
 * and redraws the adapter. lastReload keeps the item count of the last scroll-started fetch, so
 * each end position asks for more only once.
 */
package com.sybevex.android.ui.hashtags

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.GridView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import bolts.CancellationTokenSource

import com.sybevex.android.R
import com.sybevex.android.extra.CompositeScrollListener
import com.sybevex.android.extra.Notify
import com.sybevex.android.extra.adapter.PhotoGridAdapter
import com.sybevex.android.extra.model.Hashtag
import com.sybevex.android.ui.photo.PhotoProvider

class GroupGridFragment : Fragment() {

    private lateinit var hashtag: Hashtag
    private val compositeScrollListener = CompositeScrollListener()
    private lateinit var gridView: GridView
    private lateinit var adapter: PhotoGridAdapter
    private lateinit var photoProvider: PhotoProvider
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Item count at the last scroll-started fetch. -1 means there was none, so no count can block
     * the next end-of-grid fetch.
     */
    private var lastReload = -1

    // reload
    private val feedReloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getItems()
        }
    }

    private val groupsReloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getItems()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_hashtag_fragment_photos_grid, container, false)

        swipeRefreshLayout = view.findViewById(R.id.refresh)
        gridView = view.findViewById(R.id.hashtag_listview)

        adapter = PhotoGridAdapter(activity, photoProvider.key)

        gridView.adapter = adapter
        compositeScrollListener.registerListener(scrollListener)
        gridView.setOnScrollListener(compositeScrollListener)

        swipeRefreshLayout.setColorSchemeResources(R.color.accent, R.color.primary)
        swipeRefreshLayout.setOnRefreshListener {
            // Clearing lastReload lets paging fetch again at the same item count after a
            // pull-to-refresh.
            lastReload = -1
            getItems()
        }

        getItems()

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the "group" argument that newInstance sets. Without it, hashtag stays
        // uninitialised and getPhotoProvider below throws.
        arguments?. let {
            // get the group
            it.getParcelable<Hashtag>("group") ?. let { hashtag = it }
        }

        Notify.subscribe(context, "HOME_RELOAD", feedReloadReceiver)
        Notify.subscribe(context, "HASHTAGS_RELOAD", groupsReloadReceiver)

        photoProvider = PhotoProvider.getPhotoProvider(hashtag, false)
        photoProvider.addCallback(photoProviderCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        Notify.unsubscribe(context, feedReloadReceiver)
        Notify.unsubscribe(context, groupsReloadReceiver)
        photoProvider.removeCallback(photoProviderCallback)
    }

    override fun onResume() {
        super.onResume()
        var reload = true

        try {
            val index = photoProvider.currentIndex

            // A stored index brings the grid back to a known photo. It scrolls there and clears
            // the index so it is used once, then keeps the loaded items instead of refetching.
            if (index !== null) {
                gridView.smoothScrollToPosition(index)
                photoProvider.currentIndex = null
                reload = false
            }
        } catch (e: Exception) { }

        // Any other resume refetches and clears the paging mark. This includes an exception thrown
        // while reading the index.
        if (reload) {
            getItems()
            lastReload = -1
        }
    }

    companion object {
        fun newInstance(hashtag: Hashtag): GroupGridFragment {
            val fragment = GroupGridFragment()
            val args = Bundle()
            args.putParcelable("group", hashtag)
            fragment.arguments = args
            return fragment
        }
    }

    private val photoProviderCallback = object : PhotoProvider.PhotoProviderCallback {
        // Called after any successful fetch, whether from getItems or from paging. It hides the
        // spinner and redraws the grid.
        override fun didFetchPhotos(endIsReached: Boolean) {
            toggleRefreshing(false)
            adapter.notifyDataSetChanged()
        }

        // A failed fetch only hides the spinner, so the grid shows the items it already had.
        override fun failedToFetchPhotos(e: Exception) {
            toggleRefreshing(false)
        }
    }

    private val scrollListener = object : AbsListView.OnScrollListener {
        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            // fetch the next page once the end of the grid is visible
            if (firstVisibleItem + visibleItemCount >= totalItemCount &&
                    visibleItemCount > 0 &&
                    lastReload != totalItemCount &&
                    !swipeRefreshLayout.isRefreshing) {
                // Example: with first visible 12, 8 visible and 20 in total, 12 + 8 >= 20 starts
                // this fetch and sets lastReload to 20. Later scroll events at 20 items do nothing
                // until the count grows, and no fetch starts here while a refresh is spinning.
                photoProvider.fetch(true, CancellationTokenSource())

                lastReload = totalItemCount
            }
        }

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) { }
    }

    /**
     * Also run by both reload receivers. It shows the spinner first, and the provider callback
     * hides it. It passes false to fetch, where the paging path passes true.
     */
    fun getItems() {
        toggleRefreshing(true)
        photoProvider.fetch(false, CancellationTokenSource())
    }

    private fun toggleRefreshing(refreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }
}
