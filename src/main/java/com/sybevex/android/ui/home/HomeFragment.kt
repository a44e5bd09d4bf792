/*
 * Shows the home feed: photos held by a shared PhotoProvider become single, story or draft rows in
 * a RecyclerView, and the adapter's callbacks for a row open activities, dialogs or requests. Data
 * moves in one loop. getItems or getMoreItems asks the provider to fetch, the provider calls
 * photoProviderCallback, and that callback rebuilds the whole row list through buildDataSet. Two
 * broadcast receivers, subscribed in onCreate and unsubscribed in onDestroy, also trigger rebuilds
 * or reloads. photoProvider.currentIndex is shared state: the translate and add-photo handlers set
 * it before leaving, and on the next resume the fragment scrolls back to that photo instead of
 * refetching.
 */
package com.sybevex.android.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import bolts.CancellationTokenSource
import bolts.Task

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.sybevex.android.MainActivity
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.Splash
import com.sybevex.android.common.hideKeyboard
import com.sybevex.android.extra.Notify
import com.sybevex.android.extra.model.Hashtag
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.extra.model.SybevexUser
import com.sybevex.android.network.Fetch
import com.sybevex.android.network.Queries
import com.sybevex.android.network.Requests
import com.sybevex.android.network.jsonapi.backend.BackendNotifications
import com.sybevex.android.network.jsonapi.models.feed.DataPostSeenUser
import com.sybevex.android.ui.camera.LibraryActivity
import com.sybevex.android.ui.camera.LibraryThumbnailFragment
import com.sybevex.android.ui.feed.post.seen.PostSeenActivity
import com.sybevex.android.ui.feed.viewer.DataItem
import com.sybevex.android.ui.feed.viewer.DraftStoryHolder
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapter
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapterCallback
import com.sybevex.android.ui.feed.viewer.PostStoryHolder
import com.sybevex.android.ui.feed.viewer.REQUEST_TRANSLATE_CODE
import com.sybevex.android.ui.hashtags.HashtagActivity
import com.sybevex.android.ui.photo.CommentActivity
import com.sybevex.android.ui.photo.ImagePreviewActivity
import com.sybevex.android.ui.photo.PhotoProvider
import com.sybevex.android.ui.photo.PhotoViewModel
import com.sybevex.android.ui.photo.TranslateActivity
import com.sybevex.android.ui.report.ReportActivity
import com.sybevex.android.ui.tags.TagsDetailActivity

import android.widget.Button
import android.widget.LinearLayout

// The views of R.layout.home, looked up by id
private val View.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
/**
 * Each of these getters calls findViewById on every access, so nothing is cached between uses.
 */
private val View.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
private val View.createGroupButton: Button get() = findViewById(R.id.createGroupButton)
private val View.emptyView: LinearLayout get() = findViewById(R.id.emptyView)

/**
 * The fragment is both the refresh listener for its own swipe layout and the callback the feed
 * adapter uses to report user actions on a row.
 */
class HomeFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, FeedRecyclerAdapterCallback {

    companion object {
        fun newInstance() = HomeFragment()
    }

    // Home feed provider from getPhotoProviderHome; its photos list is the only source
    // buildDataSet reads from.
    private lateinit var photoProvider: PhotoProvider
    private lateinit var adapter: FeedRecyclerAdapter
    // Replaced as a whole on each rebuild; the adapter receives the first list at construction and
    // each later one through update.
    private var dataSet = arrayListOf<DataItem>()
    // Id of the photo whose comment field has focus; didEndActiveField only clears it when the ids
    // match.
    private var activeCommentField: String? = null
    private lateinit var layoutManager: LinearLayoutManager
    // Mirrors the provider's reachedEnd flag so the scroll listener stops asking for more pages.
    private var allPhotosFetched: Boolean = false
    // Last list dialog shown by showAlertDialog, kept so an item click can dismiss it.
    private var dialog: AlertDialog? = null

    // Settings changes can change whether a group may be created, so the button is refreshed and
    // the rows rebuilt.
    private val userSettingsUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshGroupButton()
            buildDataSet()
        }
    }

    private val feedReloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Index 0 is the first photo, so the scroll helper tries to bring the top of the feed
            // into view; getItems then runs anyway, so a fetch starts whether or not the helper
            // started one itself.
            photoProvider.currentIndex = 0
            this@HomeFragment.scrollToSelectedPhotoOrGetItems()
            this@HomeFragment.getItems()
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Paging trigger: with 20 items and the last visible at position 15, 20 - 15 = 5 ≤ 5,
            // so more items are requested; this repeats on every scroll event in that zone until
            // allPhotosFetched is true.
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            if (layoutManager.itemCount - lastVisibleItem <= 5 && !allPhotosFetched) {
                getMoreItems()
            }
        }
    }

    private val photoProviderCallback = object : PhotoProvider.PhotoProviderCallback {
        // The order matters: paging is stopped before the row list is rebuilt, and the empty view
        // shows only when the provider holds zero photos.
        override fun didFetchPhotos(reachedEnd: Boolean) {
            allPhotosFetched = reachedEnd
            toggleEmptyView(photoProvider.photos.size==0)
            this@HomeFragment.toggleRefreshing(false)
            this@HomeFragment.buildDataSet()
        }

        override fun failedToFetchPhotos(e: Exception) {
            this@HomeFragment.toggleRefreshing(false)
            // An expired session gets a one-item dialog; choosing it logs out, and once that task
            // ends, finishes the activity and opens Splash.
            if (e is ParseException && e.code == ParseException.INVALID_SESSION_TOKEN) {
                val context = this@HomeFragment.context
                context?.let {
                    val items = arrayOf<CharSequence>("\u039f\u039a")
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Your session has expired. Please login in again.")
                    builder.setItems(items, object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            val activity = this@HomeFragment.activity as? SybevexActivity
                            activity?.let {
                                activity.logOut().continueWith({
                                    activity.finish()
                                    val intent = Intent(activity.applicationContext, Splash::class.java)
                                    // NEW_TASK together with CLEAR_TASK empties the existing task,
                                    // so Back cannot return to the logged-out feed.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent)
                                })
                            }
                        }
                    })
                    builder.show()
                }
            } else {
                // Any other error is only shown as a long toast with its message.
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unsubscribes in onDestroy; broadcasts can arrive when no view exists,
        // which is why the view helpers use view?.
        Notify.subscribe(context, "HOME_RELOAD", feedReloadReceiver)
        Notify.subscribe(context, "USER_SETTINGS_UPDATED", userSettingsUpdatedReceiver)
        photoProvider = PhotoProvider.getPhotoProviderHome()
        // Registered on the shared provider, so it must be removed in onDestroy or the provider
        // keeps calling into this fragment.
        photoProvider.addCallback(photoProviderCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        Notify.unsubscribe(context, feedReloadReceiver)
        Notify.unsubscribe(context, userSettingsUpdatedReceiver)
        photoProvider.removeCallback(photoProviderCallback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.home, container, false)

        rootView.recyclerView.setHasFixedSize(true)
        rootView.recyclerView.addOnScrollListener(scrollListener)

        // The adapter starts with the current list; later lists reach it through adapter.update in
        // buildDataSet.
        adapter = FeedRecyclerAdapter(this.dataSet, this)

        rootView.recyclerView.adapter = adapter
        layoutManager = LinearLayoutManager(activity)
        rootView.recyclerView.layoutManager = layoutManager
        rootView.swipeRefreshLayout.setOnRefreshListener(this)
        rootView.swipeRefreshLayout.setColorSchemeResources(R.color.accent, R.color.primary)

        // The button starts invisible; refreshGroupButton is what makes it visible when
        // SybevexUser.canCreateGroup() is true.
        rootView.createGroupButton.visibility = View.INVISIBLE
        refreshGroupButton()

        // Builds rows from photos the provider already holds, so a feed can show before any fetch
        // completes.
        buildDataSet()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Either restores the scroll position saved by the translate or add-photo handlers, or
        // fetches the feed; after that the backend notifications are requested.
        scrollToSelectedPhotoOrGetItems()
        val activity = this.activity as? SybevexActivity
        activity?.let {
            BackendNotifications(activity).getNotifications()
        }
    }

    override fun onRefresh() {
        this@HomeFragment.getItems()
    }

    fun refreshGroupButton() {
        // Does nothing while the fragment has no view.
        view?.createGroupButton?.visibility = if (SybevexUser.canCreateGroup()) View.VISIBLE else View.INVISIBLE
    }

    fun refreshFragment() {
        this.buildDataSet()
    }

    // Draft photos become DraftSingle or DraftStory and other photos PostSingle or PostStory,
    // depending on whether story() is empty. For example [draft with no story, post with 2 story
    // items, post with none] becomes [DraftSingle, PostStory, PostSingle].
    internal fun buildDataSet() {
        val dataSet = arrayListOf<DataItem>()
        this.photoProvider.photos.forEach {
            when {
                it.isDraft -> {
                    if (it.story().size == 0) {
                        dataSet.add(DataItem.DraftSingle(it))
                    } else {
                        dataSet.add(DataItem.DraftStory(it))
                    }
                }
                it.story().size == 0 -> dataSet.add(DataItem.PostSingle(it))
                else -> dataSet.add(DataItem.PostStory(it))
            }
        }
        // A fresh list is built and swapped in, so the list the adapter held before is never
        // changed in place.
        this.dataSet = dataSet
        this.adapter.update(this.dataSet)
    }

    // currentIndex is a flat photo index. storyIndexForIndex maps it to a row position and
    // inStoryIndexForIndex maps it to a position inside that row's horizontal story list. The
    // scroll happens only when all three are non-null; otherwise the feed is fetched.
    private fun scrollToSelectedPhotoOrGetItems() {
        var should_get = true
        photoProvider.currentIndex?.let { idx ->
            photoProvider.storyIndexForIndex(idx)?.let { storyIdx ->
                photoProvider.inStoryIndexForIndex(idx)?.let { inStoryIdx ->
                    view?.recyclerView?.let { it.scrollToPosition(storyIdx) }
                    // This returns null when the row has not been laid out yet; then the when
                    // matches nothing and only the outer scroll applies.
                    val viewHolder = view?.recyclerView?.findViewHolderForAdapterPosition(storyIdx)
                    when (viewHolder) {
                        is PostStoryHolder -> viewHolder.view.findViewById<RecyclerView>(R.id.storyRecyclerView).scrollToPosition(inStoryIdx)
                        is DraftStoryHolder -> viewHolder.view.findViewById<RecyclerView>(R.id.storyRecyclerView).scrollToPosition(inStoryIdx)
                    }
                    // Clearing the index means the next resume fetches instead of scrolling again.
                    photoProvider.currentIndex = null
                    should_get = false
                }
            }
        }
        if (should_get) { // Nothing selected to scroll to, so refresh the feed
            getItems()
        }
    }

    internal fun toggleRefreshing(refresh: Boolean) {
        view?.swipeRefreshLayout?.let {
            it.isRefreshing = refresh
        }
    }

    // The empty view and the list are always given opposite visibilities.
    internal fun toggleEmptyView(show: Boolean) {
        if (show) {
            view?.emptyView?.visibility = View.VISIBLE
            view?.recyclerView?.visibility = View.INVISIBLE
            view?.swipeRefreshLayout?.visibility = View.INVISIBLE
        } else {
            view?.emptyView?.visibility = View.INVISIBLE
            view?.recyclerView?.visibility = View.VISIBLE
            view?.swipeRefreshLayout?.visibility = View.VISIBLE
        }
    }

    // With no logged-in user nothing happens and the spinner is not shown.
    private fun getItems() {
        if (ParseUser.getCurrentUser() == null) {
            return
        }
        this.toggleRefreshing(true)
        // false here and true in getMoreItems, the method the scroll listener calls; a new
        // CancellationTokenSource is made and not kept, so this fragment never cancels a fetch.
        this.photoProvider.fetch(false, CancellationTokenSource())
    }

    private fun getMoreItems() {
        if (ParseUser.getCurrentUser() == null) {
            return
        }
        // Unlike getItems this does not turn on the refresh spinner.
        this.photoProvider.fetch(true, CancellationTokenSource())
    }

    // MainActivity is told to enter comment mode only when it is the host activity.
    override fun didBecomeActiveField(photoId: String) {
        activeCommentField = photoId
        (activity as? MainActivity)?.didEnterCommentMode()
    }

    // An end event for a field that is no longer the active one is ignored, so a late event cannot
    // undo a newer focus.
    override fun didEndActiveField(photoId: String) {
        if (activeCommentField == photoId) {
            activeCommentField = null
            this.hideKeyboard()
            (activity as? MainActivity)?.didExitCommentMode()
        }
    }

    override fun didSelectTags(tags: Array<String>) {
        val intent = Intent(activity, TagsDetailActivity::class.java)
        intent.putExtra("tags", tags)
        activity?.startActivity(intent)
    }

    // Refetches the commented photo and swaps it into the provider's list by objectId on the UI
    // thread. An error, a null photo or a photo no longer in the list (index -1) leaves the feed
    // unchanged, and nothing is shown to the user.
    override fun didMakeComment(parseObjectId: String) {
        Fetch.photo(parseObjectId, true, GetCallback { photo: Photo?, e: ParseException? ->
            activity?.runOnUiThread {
                if (e != null || photo == null) { return@runOnUiThread }
                val postIndex = photoProvider.photos.indexOfFirst { it.objectId == photo.objectId }

                if (postIndex != -1) {
                    photoProvider.photos.set(postIndex, photo)
                    this.buildDataSet()
                }
            }
        })
    }

    // CommentActivity receives the photo through its static field, not through the intent.
    override fun openCommentModeOld(photo: Photo) {
        if (photo.isCommentAllowed(ParseUser.getCurrentUser())) {
            val intent = Intent(activity, CommentActivity::class.java)
            CommentActivity.photo = photo
            intent.putExtra("origin", 2100)
            activity?.startActivityForResult(intent, 1600)
        } else {
            Toast.makeText(activity, R.string.hashtag_admin_only_comment, Toast.LENGTH_LONG).show()
        }
    }

    // The preview gets the provider key and the photo's index, so it can open at the same place in
    // this provider's photos.
    override fun didSelectPhoto(photo: Photo) {
        val intent = Intent(activity, ImagePreviewActivity::class.java)
        intent.putExtra("key", photoProvider.key)
        intent.putExtra("index", photoProvider.indexOf(photo))
        activity?.startActivity(intent)
    }

    // Same intent as didSelectPhoto, so play and select open the same preview.
    override fun didClickPlay(photo: Photo) {
        val intent = Intent(activity, ImagePreviewActivity::class.java)
        intent.putExtra("key", photoProvider.key)
        intent.putExtra("index", photoProvider.indexOf(photo))
        activity?.startActivity(intent)
    }

    // Rows are rebuilt at once from the liked state, then again when the like task succeeds; on
    // failure only the first rebuild happens.
    override fun didSelectLike(photo: Photo) {
        val task = PhotoViewModel.likePhoto(photo)
        this.buildDataSet() // Show anticipated result
        task?.onSuccess {
            this.buildDataSet() // Replace anticipated result with actual response
        }
    }

    override fun didSelectDownload(photo: Photo) {
        val activity = activity as? MainActivity
        activity?.showShareDialogIfPermitted(photo)
    }

    // One name opens that hashtag directly, several open a chooser, and an empty list does
    // nothing. The chosen index is used against photo.hashtagsArray(), so both lists must be in
    // the same order.
    override fun didSelectHashtag(hashtagNames: List<String>, photo: Photo) {
        if (hashtagNames.size == 1) {
            showHashtag(0, photo)
        } else if (hashtagNames.size > 1) {
            activity?.let {
                val title = it.getString(R.string.choose_hashtag_title)
                title?.let {
                    showAlertDialog(title, hashtagNames, { _, _, index, _ ->
                        showHashtag(index, photo)
                    })
                }
            }
        }
    }

    // The flattened index is stored so onResume can scroll back to this photo instead of
    // refetching; a photo that is not found stores -1.
    override fun didSelectTranslatePhoto(photo: Photo) {
        val flattenedPhotos = photoProvider.flattenedPhotos
        val photoIndex = flattenedPhotos.indexOfFirst({ it.objectId == photo.objectId })

        photoProvider.currentIndex = photoIndex
        val intent = Intent(activity, TranslateActivity::class.java)
        intent.putStringArrayListExtra("texts", photo.translationTexts())

        activity?.startActivityForResult(intent, REQUEST_TRANSLATE_CODE)
    }

    override fun didSelectAddPhoto(photo: Photo) {
        val flattenedPhotos = photoProvider.flattenedPhotos
        val photoIndex = flattenedPhotos.indexOfFirst({ it.objectId == photo.objectId })

        photoProvider.currentIndex = photoIndex
        // The current story is handed to the library screen through a static field, with the ADD
        // post type.
        LibraryThumbnailFragment.existingStory = photo.completeStory()
        val intent = Intent(activity, LibraryActivity::class.java)
        intent.putExtra("storyline", photo.storyline)
        intent.putExtra("postType", LibraryActivity.PostType.ADD.ordinal)
        intent.putExtra("preselected", ArrayList(photo.hashtagsArray()))
        activity?.startActivity(intent)
    }

    // The menu depends on the viewer's role. The creator gets edit comments, edit and delete. An
    // admin or owner gets edit comments, delete and report. Anyone else gets edit comments and
    // report.
    override fun didSelectMore(photo: Photo) {
        activity?.let {
            val list = arrayListOf<String>()
            if (photo.createdBy().objectId == ParseUser.getCurrentUser().objectId) {
                list.add(it.getString(R.string.dialog_edit_comments))
                list.add(it.getString(R.string.dialog_edit))
                list.add(it.getString(R.string.dialog_delete))
            } else if (photo.isAdminOrOwner(ParseUser.getCurrentUser())) {
                list.add(it.getString(R.string.dialog_edit_comments))
                list.add(it.getString(R.string.dialog_delete))
                list.add(it.getString(R.string.dialog_report))
            } else {
                list.add(it.getString(R.string.dialog_edit_comments))
                list.add(it.getString(R.string.dialog_report))
            }
            val title = it.getString(R.string.dialog_more)
            showAlertDialog(title, list, { _, _, index, _ ->
                val selectedItem = list[index]
                // The tapped label is matched against the same string resources, so each option is
                // identified by its text.
                when (selectedItem) {
                    it.getString(R.string.dialog_edit) -> editPhoto(photo, it)
                    it.getString(R.string.dialog_edit_comments) -> {
                        val intent = Intent(activity, CommentActivity::class.java)
                        CommentActivity.photo = photo
                        intent.putExtra("origin", 2100)
                        it.startActivityForResult(intent, 1600)
                    }
                    it.getString(R.string.dialog_report) -> {
                        ReportActivity.photo = photo
                        it.startActivity(Intent(activity, ReportActivity::class.java))
                    }
                    it.getString(R.string.dialog_delete) -> {
                        showDeletePhotoConfirmation(photo)
                    }
                    else -> {}
                }
            })
        }
    }

    // Drafts use the same edit path as posts, including the check that refuses web posts.
    override fun editDraftPhoto(photo: Photo) {
        activity?.let { editPhoto(photo, it) }
    }

    // Drafts are deleted at once, without the confirmation dialog that posts get.
    override fun deleteDraftPhoto(photo: Photo) {
        deletePhoto(photo)
    }

    override fun showPostSeen(parseObjectId: String, postSeenUsers: ArrayList<DataPostSeenUser>) {
        val activity = activity
        activity?.let {
            val intent = Intent(it, PostSeenActivity::class.java)
            intent.putExtra("POST_SEEN_USERS", postSeenUsers)
            intent.putExtra("PARSE_OBJ_ID",parseObjectId)
            activity.startActivity(intent)
        }
    }

    // Web posts are refused with a toast; any other post opens the library screen in EDIT mode
    // with its story, storyline and hashtags.
    internal fun editPhoto(photo: Photo, activity: FragmentActivity) {
        if (photo.isWebPost()) {
            Toast.makeText(activity, R.string.web_post_edit_only, Toast.LENGTH_LONG).show()
            return
        }

        LibraryThumbnailFragment.existingStory = photo.completeStory()
        val intent = Intent(activity, LibraryActivity::class.java)
        intent.putExtra("storyline", photo.storyline)
        intent.putExtra("postType", LibraryActivity.PostType.EDIT.ordinal)
        intent.putExtra("preselected", ArrayList(photo.hashtagsArray()))
        activity.startActivity(intent)
    }

    // Web posts are refused before any dialog opens; only the positive button goes on to delete
    // the post.
    internal fun showDeletePhotoConfirmation(photo: Photo) {
        if (photo.isWebPost()) {
            Toast.makeText(activity, R.string.web_post_delete_only, Toast.LENGTH_LONG).show()
            return
        }

        activity?.let {
            val builder = AlertDialog.Builder(it, R.style.schedule_dialog)
            builder.setTitle(R.string.post_delete_title)
            builder.setMessage(R.string.post_delete_body)
            builder.setPositiveButton(R.string.post_delete_button, object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    deletePhoto(photo)
                }
            })
            builder.setNegativeButton(R.string.cancel, null)
            builder.show()
        }
    }

    private fun deletePhoto(photo: Photo) {
        // This runs on the UI thread after the request ends, whether it succeeded or failed; a
        // failure is shown. The cached activity query is cleared, then the feed is rebuilt and refetched.
        Requests.deletePhoto(photo).continueWith({
            if (it.isFaulted) {
                activity?.let { a -> Toast.makeText(a, it.error?.localizedMessage, Toast.LENGTH_LONG).show() }
            }
            Queries.activitiesAll().clearCachedResult()
            this.buildDataSet()
            this.getItems()
        }, Task.UI_THREAD_EXECUTOR)
    }

    // The element is cast to Hashtag, and the hashtag screen opens only for members of that
    // hashtag; others get a toast.
    private fun showHashtag(index: Int, photo: Photo) {
        val hashtags = photo.hashtagsArray()
        val hashtag = hashtags[index] as Hashtag
        if (hashtag.isMember(ParseUser.getCurrentUser())) {
            val intent = Intent(activity, HashtagActivity::class.java)
            // The URL extra is built from the hashtag's objectId, and the same hashtag is also
            // passed as a Parcelable.
            intent.putExtra("URL", "sybevex://hashtag/#" + hashtag.objectId)
            intent.putExtra("ID", hashtag.objectId)
            intent.putExtra("GROUP", hashtag as Parcelable)
            activity?.startActivity(intent)
        } else {
            Toast.makeText(activity, R.string.not_member, Toast.LENGTH_LONG).show()
        }
    }

    // Shows nothing unless the host is a MainActivity. The item listener runs the caller's action
    // and then dismisses the dialog stored in the dialog field, which is set when builder.show()
    // returns.
    private fun showAlertDialog(title: String, items: List<String>, onItemClickListener: (AdapterView<*>, View, Int, Long) -> Unit) {
        val activity = activity as? MainActivity
        activity?.let {
            val listView = activity.createListView(items,
                { adapterView, view, position, id ->
                    onItemClickListener(adapterView, view, position, id)
                    dialog?.dismiss()
                })
            val builder = AlertDialog.Builder(it, R.style.schedule_dialog)
            builder.setTitle(title)
            builder.setView(listView)
            builder.setNegativeButton(activity.getString(R.string.cancel), null)
            dialog = builder.show()
        }
    }
}
