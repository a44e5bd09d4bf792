/*
 * Shows the user's notifications in a list with pull-to-refresh and paging, and opens whatever a
 * tapped notification points to. Each fetch goes through BackendNotifications, and its success
 * callback writes the page into DataStore on the UI thread. reloadData then rebuilds the adapter's
 * list from DataStore, so the list always reflects what DataStore holds. The first-page load,
 * pull-to-refresh, push events and scroll paging all share the isFetching flag, so only one
 * request runs at a time. reloadData needs the adapter, which onCreateView creates first.
 */
package com.sybevex.android.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.sybevex.android.NotificationHandler
import com.sybevex.android.PushReceiver
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.extra.DataStore
import com.sybevex.android.extra.KeyValue
import com.sybevex.android.extra.Notify
import com.sybevex.android.extra.model.Hashtag
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.extra.model.SybevexUser
import com.sybevex.android.extra.view.SybevexSwipeToRefresh
import com.sybevex.android.network.Fetch
import com.sybevex.android.network.jsonapi.backend.BackendNotifications
import com.sybevex.android.network.jsonapi.backend.CallbackNotifications
import com.sybevex.android.network.jsonapi.models.notifications.Notification
import com.sybevex.android.ui.hashtags.HashtagActivity
import com.sybevex.android.ui.photo.PhotoActivity
import java.util.ArrayList

// The views of R.layout.notifications, looked up by id
private val View.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
private val View.refresh: SybevexSwipeToRefresh get() = findViewById(R.id.refresh)

class NotificationsFragment : Fragment(),
    NotificationRecyclerAdapterCallback,
    SwipeRefreshLayout.OnRefreshListener {
    // Assigned in onCreateView; calling reloadData before that throws
    // UninitializedPropertyAccessException.
    private lateinit var adapter: NotificationsRecyclerAdapter

    // Kept so the fetch callbacks can stop the spinner; null before the view is created, which
    // makes toggleRefreshing a no-op.
    private var refresh: SybevexSwipeToRefresh? = null

    // Set when a request starts and cleared on each path that ends one: a null next URL, success
    // or failure.
    private var isFetching = false

    // Replaced wholesale by reloadData rather than mutated in place.
    private var dataSet: ArrayList<DataItem> = ArrayList()

    companion object {
        fun newInstance(): NotificationsFragment = NotificationsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.notifications, container, false)
        adapter = NotificationsRecyclerAdapter(dataSet, this)

        // Setup our Recycler View
        view.recyclerView?.setHasFixedSize(true)
        view.recyclerView?.addOnScrollListener(scrollListener)
        view.recyclerView?.layoutManager = LinearLayoutManager(context)
        view.recyclerView?.adapter = adapter
        // Shows the notifications already cached in DataStore at once, before the network fetch
        // below returns.
        reloadData()

        // Set up pull-to-refresh
        refresh = view.refresh
        refresh?.setOnRefreshListener(this)
        refresh?.setColorSchemeResources(R.color.accent, R.color.primary)

        // Get the latest Notifications
        getNotifications(false)
        // and again whenever a push arrives or is opened
        PushReceiver.setActivitiesListener { getNotifications(false) }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the push listener registered in onCreateView
        PushReceiver.setActivitiesListener(null)
    }

    override fun onRefresh() {
        toggleRefreshing(true)
        getNotifications(false)
    }

    fun toggleRefreshing(refreshing: Boolean) {
        refresh?.isRefreshing = refreshing
    }

    fun reloadData() {
        (DataStore.notifications as ArrayList<Notification>).also {
            // Wraps each cached notification in a NotificationDataItem, building a new list every
            // time.
            dataSet = ArrayList(it.map { notification -> DataItem.NotificationDataItem(notification) })
            adapter.update(dataSet)
        }
    }

    // With more set to true it requests DataStore's stored next-page URL; with false it restarts
    // at the first page.
    private fun getNotifications(more: Boolean) {
        // Ensure we are logged in
        SybevexUser.loggedInUser ?: return

        // Prevent overlapping fetch requests
        if (isFetching) return
        isFetching = true

        // Fetch the notifications
        (activity as? SybevexActivity)?.let {

            // Determine which page to get
            val url = if (more) {
                DataStore.notificationsNextURL
            } else {
                "https://backend.example/api/notifications/v1/notifications"
            }

            // A null next URL means no further pages, so the flag and spinner are reset and no
            // request is made.
            if (url == null) {
                isFetching = false
                toggleRefreshing(false)
                return
            }

            BackendNotifications(it).getNotifications(
                url,
                object : CallbackNotifications<Notification> {
                    override fun onSuccess(
                        objects: ArrayList<Notification>,
                        nextUrl: String?,
                        unreadNotifications: Int?,
                    ) {
                        // Result handling moves to the main thread; once the fragment is detached,
                        // activity is null and none of this block runs.
                        activity?.runOnUiThread {
                            isFetching = false
                            toggleRefreshing(false)

                            // Update the data store
                            if (more) {
                                // A page loaded by paging is appended, while a first-page load
                                // replaces the whole cache.
                                DataStore.notifications.addAll(objects)
                            } else {
                                DataStore.notifications = objects
                            }

                            DataStore.notificationsNextURL = nextUrl
                            // A missing unread count is stored as 0, but the raw value, possibly
                            // null, is what gets broadcast below.
                            DataStore.unreadNotifications = unreadNotifications ?: 0

                            // Update the data set
                            reloadData()

                            // Notify the observers
                            Notify.notify(
                                context,
                                "MAIN_ADD_UNREAD",
                                KeyValue.create(
                                    "UNREAD_NOTIFICATIONS_UPDATED",
                                    unreadNotifications
                                ))
                        }
                    }

                    override fun onFailure() {
                        activity?.runOnUiThread {
                            isFetching = false
                            toggleRefreshing(false)
                            Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                })
        }
    }

    // Implementation of the NotificationRecyclerAdapterCallback interface
    override fun didSelectNotification(notification: Notification) {
        (activity as? SybevexActivity)?.let {
            // The `?:` chain picks one target in order: photo id, then hashtag id, then link. A
            // notification carrying both a photo and a hashtag id opens only the photo. A link
            // whose view string matches none of the three cases does nothing.
            notification.photoParseId?.let { photoParseId ->
                showPhoto(photoParseId, it)
            } ?: notification.hashtagParseId?.let { hashtagParseId ->
                showGroup(hashtagParseId, it)
            } ?: notification.link?.let { link ->
                when (notification.view) {
                    "Schedule.ChildDate" -> {
                        NotificationHandler.handleChildDate(it, link)
                    }

                    "Calendar.EventDetails" -> {
                        NotificationHandler.handleCalendarEvent(it, link)
                    }

                    "Schedule.ChildOverview" -> {
                        NotificationHandler.handleChildOverview(it, link)
                    }
                }
            }
        }
    }

    private fun showPhoto(photoParseId: String, theActivity: SybevexActivity) {
        // The busy dialog covers the fetch and is dismissed in the callback whatever the result.
        // dismissAllowingStateLoss lets it close even after the activity's state has been saved.
        val dialog = BusyDialogFragment.show(theActivity.supportFragmentManager)
        Fetch.photo(photoParseId, true, object : GetCallback<Photo?> {
            override fun done(photo: Photo?, e: ParseException?) {
                theActivity.runOnUiThread {
                    dialog.dismissAllowingStateLoss()

                    // On an error or a missing photo the dialog simply closes and nothing opens.
                    if (e == null && photo != null) {
                        val intent = Intent(theActivity, PhotoActivity::class.java)
                        intent.putExtra("URL", "sybevex://photo/" + photo.objectId)
                        intent.putExtra("ID", photo.objectId)
                        intent.putExtra("PHOTO_KEY", photo)
                        theActivity.startActivity(intent)
                    }
                }
            }
        })
    }

    private fun showGroup(hashtagParseId: String, theActivity: SybevexActivity) {
        val dialog = BusyDialogFragment.show(theActivity.supportFragmentManager)
        Fetch.hashtag(hashtagParseId, true, object : GetCallback<Hashtag?> {
            override fun done(group: Hashtag?, e: ParseException?) {
                theActivity.runOnUiThread {
                    dialog.dismissAllowingStateLoss()

                    group?.let {
                        // The hashtag screen opens only when the current Parse user is a member;
                        // otherwise the tap ends silently.
                        if (e == null && group.isMember(ParseUser.getCurrentUser())) {
                            val intent = Intent(theActivity, HashtagActivity::class.java)
                            intent.putExtra("URL", "sybevex://hashtag/#" + group.objectId)
                            intent.putExtra("ID", group.objectId)
                            intent.putExtra("GROUP", group)
                            theActivity.startActivity(intent)
                        }
                    }
                }
            }
        })
    }

    // Support more for pagination
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Runs on every scroll event, so the repeated calls rely on isFetching and the null
        // next-URL check to avoid duplicate requests.
        override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = view.layoutManager as? LinearLayoutManager
            layoutManager?.let {
                // This is the adapter's total item count, not just the visible rows.
                val visibleItemCount = layoutManager.itemCount
                val lastItem = layoutManager.findLastVisibleItemPosition()
                val remaining = visibleItemCount - lastItem

                // Example: 40 items with the last visible at position 32 leaves 8 remaining, so
                // the next page is requested.
                if (remaining <= 10) {
                    getNotifications(true)
                }
            }
        }
    }
}
