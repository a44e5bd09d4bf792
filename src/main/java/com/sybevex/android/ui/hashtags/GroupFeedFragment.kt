/*
 * Shows the posts of one hashtag group as a pull-to-refresh list, backed by a PhotoProvider looked
 * up for that hashtag. onCreate reads the hashtag, subscribes three broadcast receivers and
 * registers photoProviderCallback. Fetch results come back through that callback, which sets the
 * refresh and empty state and then rebuilds the adapter's DataItem list in buildDataSet. Scrolling
 * near the end asks the provider for another page. The FeedRecyclerAdapterCallback methods turn
 * row actions into dialogs or activity launches: like, comment, tags, the more menu, edit, delete
 * and translate. onCreate has to run before onCreateView, because onCreateView calls buildDataSet,
 * which reads photoProvider and needs the adapter.
 */
package com.sybevex.android.ui.hashtags

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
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
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.Splash
import com.sybevex.android.common.hideKeyboard
import com.sybevex.android.extra.Notify
import com.sybevex.android.extra.model.Hashtag
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.network.Fetch
import com.sybevex.android.network.Queries
import com.sybevex.android.network.Requests
import com.sybevex.android.network.jsonapi.models.feed.DataPostSeenUser
import com.sybevex.android.ui.camera.LibraryActivity
import com.sybevex.android.ui.camera.LibraryThumbnailFragment
import com.sybevex.android.ui.feed.post.seen.PostSeenActivity
import com.sybevex.android.ui.feed.viewer.DataItem
import com.sybevex.android.ui.feed.viewer.DraftStoryHolder
import com.sybevex.android.ui.feed.viewer.FeedFragmentCallback
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapter
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapterCallback
import com.sybevex.android.ui.feed.viewer.PostStoryHolder
import com.sybevex.android.ui.feed.viewer.REQUEST_TRANSLATE_CODE
import com.sybevex.android.ui.photo.CommentActivity
import com.sybevex.android.ui.photo.ImagePreviewActivity
import com.sybevex.android.ui.photo.PhotoProvider
import com.sybevex.android.ui.photo.PhotoViewModel
import com.sybevex.android.ui.photo.TranslateActivity
import com.sybevex.android.ui.report.ReportActivity
import com.sybevex.android.ui.tags.TagsDetailActivity

/**
 * Meant to be created through newInstance, because onCreate assigns the lateinit hashtag only from
 * the "group" argument. The host activity is used as the FeedFragmentCallback when it implements
 * it, and the download and chooser actions only work when the host is a HashtagActivity.
 */
class GroupFeedFragment : Fragment(), FeedRecyclerAdapterCallback, SwipeRefreshLayout.OnRefreshListener {
    companion object {
        /**
         * Puts the hashtag in the arguments bundle under "group", the key onCreate reads back.
         * Arguments are restored when the fragment is re-created, which constructor parameters are
         * not.
         */
        fun newInstance(hashtag: Hashtag): GroupFeedFragment {
            val fragment = GroupFeedFragment()
            val bundle = Bundle()
            bundle.putParcelable("group", hashtag)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set from the reachedEnd flag of each successful fetch; while it is true the scroll listener
     * stops requesting more pages.
     */
    var allPhotosFetched = false
    private lateinit var adapter: FeedRecyclerAdapter
    private lateinit var hashtag: Hashtag
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Object id of the photo whose comment field has focus, or null. didEndActiveField only acts
     * when the ending id matches it, so an end event from an earlier field does not close comment
     * mode.
     */
    private var activeCommentField: String? = null
    /**
     * buildDataSet replaces this list with a new one instead of editing it, and passes each new
     * list to the adapter through update.
     */
    private var dataSet = ArrayList<DataItem>()
    /**
     * The last dialog opened by showAlertDialog, kept so that tapping an item in it can dismiss
     * it.
     */
    private var dialog: AlertDialog? = null
    private var emptyView: LinearLayout? = null
    private var listener: FeedFragmentCallback? = null
    lateinit var photoProvider: PhotoProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the "group" argument; without it hashtag is never assigned, and reading it for
        // getPhotoProvider below throws.
        arguments?.getParcelable<Hashtag>("group")?.let {
            hashtag = it
        }

        // The receivers are registered here and only unregistered in onDestroy, so they stay
        // active for the whole fragment lifetime, including times when it has no view.
        context?.let {
            Notify.subscribe(it, "HOME_RELOAD", feedReloadReceiver)
            Notify.subscribe(it, "HASHTAGS_RELOAD", groupsReloadReceiver)
            Notify.subscribe(it, "USER_SETTINGS_UPDATED", userSettingsUpdatedReceiver)
        }

        // The callback added here is removed in onDestroy, so fetch results reach this fragment
        // only between those two points.
        photoProvider = PhotoProvider.getPhotoProvider(hashtag, true)
        photoProvider.addCallback(photoProviderCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let {
            Notify.unsubscribe(it, feedReloadReceiver)
            Notify.unsubscribe(it, groupsReloadReceiver)
            Notify.unsubscribe(it, userSettingsUpdatedReceiver)
        }
        // Mirrors addCallback in onCreate, so a provider that outlives this fragment no longer
        // calls into it.
        photoProvider.removeCallback(photoProviderCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // listener stays null when the host does not implement FeedFragmentCallback; every use
        // goes through a null check, so those notifications are then skipped.
        if (context is FeedFragmentCallback) {
            listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_hashtag_fragment_photos, container, false).apply {
            swipeRefreshLayout = findViewById(R.id.refresh)
            emptyView = findViewById(R.id.empty)
            findViewById<RecyclerView>(R.id.hashtag_listview).apply {
                setHasFixedSize(true)
                addOnScrollListener(scrollListener)
            }

            // Kept in a field because the scroll listener reads its item count and last visible
            // position on every scroll.
            layoutManager = LinearLayoutManager(this@GroupFeedFragment.context)
            findViewById<RecyclerView>(R.id.hashtag_listview).layoutManager = layoutManager
            // The adapter starts with the current dataSet, and buildDataSet then fills it at once
            // from the photos the provider already holds, so cached photos show before any fetch
            // completes.
            adapter = FeedRecyclerAdapter(dataSet, this@GroupFeedFragment)
            findViewById<RecyclerView>(R.id.hashtag_listview).adapter = adapter
            swipeRefreshLayout.setOnRefreshListener(this@GroupFeedFragment)
            swipeRefreshLayout.setColorSchemeResources(R.color.accent, R.color.primary)
            buildDataSet()
        }
    }

    override fun onResume() {
        super.onResume()
        // refreshEmptyView reads view with !!, which relies on onResume coming after onCreateView
        // has returned a view.
        refreshEmptyView()
        // Either restores the position of a previously selected photo or starts a fresh fetch,
        // never both.
        scrollToSelectedPhotoOrGetItems()
    }

    /**
     * Maps each provider photo, in provider order, to one of four row types: draft or posted, and
     * single or story depending on whether story() is empty. For example, a posted photo with two
     * story items becomes PostStory, and a draft with none becomes DraftSingle. It needs the
     * adapter, so it must not run before onCreateView.
     */
    internal fun buildDataSet() {
        dataSet = ArrayList<DataItem>().apply {
            photoProvider.photos.forEach { photo ->
                when {
                    photo.isDraft -> {
                        when {
                            photo.story().isEmpty() -> add(DataItem.DraftSingle(photo))
                            else -> add(DataItem.DraftStory(photo))
                        }
                    }
                    else -> {
                        when {
                            photo.story().isEmpty() -> add(DataItem.PostSingle(photo))
                            else ->  add(DataItem.PostStory(photo))
                        }
                    }
                }
            }
        }

        // After this call the dataSet field and the adapter hold the same list.
        adapter.update(dataSet)
    }

    /**
     * The scroll path runs only when currentIndex is set and both index lookups return non-null.
     * currentIndex is set by didSelectTranslatePhoto before TranslateActivity opens, and set to 0
     * by feedReloadReceiver. If any of the three is null, a fetch happens instead.
     */
    private fun scrollToSelectedPhotoOrGetItems() {
        var shouldGetItems = true

        photoProvider.currentIndex?.let { idx ->
            photoProvider.storyIndexForIndex(idx)?.let { storyIdx ->
                photoProvider.inStoryIndexForIndex(idx)?.let { inStoryIdx ->
                    shouldGetItems = false

                    // The outer list is scrolled to the row that holds the story first, so that
                    // its holder can then be looked up.
                    view
                        ?.findViewById<RecyclerView>(R.id.hashtag_listview)
                        ?.let { recyclerView ->
                            recyclerView.scrollToPosition(storyIdx)
                        }

                    // findViewHolderForAdapterPosition returns null when that row is not laid out
                    // at this moment. In that case the inner scroll is skipped, but currentIndex
                    // is still cleared below.
                    view?.findViewById<RecyclerView>(R.id.hashtag_listview)
                        ?.findViewHolderForAdapterPosition(storyIdx)
                        ?.let { holder ->
                            when (holder) {
                                is PostStoryHolder -> {
                                    // The story row is scrolled to the photo at the in-story
                                    // index. For example, index 3 brings the fourth story photo
                                    // into view.
                                    holder.view
                                        .findViewById<RecyclerView>(R.id.storyRecyclerView)
                                        .let { recyclerView ->
                                            recyclerView.scrollToPosition(inStoryIdx)
                                        }
                                }
                                is DraftStoryHolder -> {
                                    // Draft stories use the same storyRecyclerView id, so they get
                                    // the same inner scroll as posted stories.
                                    holder.view
                                        .findViewById<RecyclerView>(R.id.storyRecyclerView)
                                        .let { recyclerView ->
                                            recyclerView.scrollToPosition(inStoryIdx)
                                        }
                                }
                            }
                        }

                    // The selected photo has been scrolled to, so clear it
                    photoProvider.currentIndex = null
                }
            }
        }

        // Besides fetching, this also asks the host to update its photo count.
        if (shouldGetItems) {
            getItems()
            updateNumberOfPhotos()
        }
    }

    private fun updateNumberOfPhotos() {
        listener?.let { li ->
            li.updateNumberOfPhotos()
        }
    }

    /**
     * The spinner stays on until photoProviderCallback turns it off in didFetchPhotos or
     * failedToFetchPhotos. getMoreItems passes true as the first argument instead of false. A new
     * CancellationTokenSource is made per call and not kept, so these fetches are never cancelled
     * from here.
     */
    fun getItems() {
        toggleRefreshing(true)
        photoProvider.fetch(false, CancellationTokenSource())
    }

    /**
     * Does nothing when no Parse user is logged in. Paging does not turn the spinner on, so the
     * scroll listener's isRefreshing check only blocks paging while a full reload runs.
     */
    private fun getMoreItems() {
        if (ParseUser.getCurrentUser() == null) {
            return
        }

        photoProvider.fetch(true, CancellationTokenSource())
    }

    internal fun toggleRefreshing(refresh: Boolean) {
        swipeRefreshLayout.isRefreshing = refresh
    }

    internal fun toggleEmptyView(show: Boolean) {
        if (show) {
            emptyView?.visibility = View.VISIBLE
        } else {
            emptyView?.visibility = View.GONE
        }
    }

    /**
     * Redraws the rows from the current list without rebuilding it from the provider.
     */
    fun refresh() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Puts the hashtag name in bold between the two help strings. For example, the name "trips"
     * gives help1 <b>trips</b> help2, which Html.fromHtml turns into styled text.
     */
    private fun refreshEmptyView() {
        view!!.findViewById<TextView>(R.id.textViewHelp1).setText(Html.fromHtml(
            "${resources.getString(R.string.hashtag_empty_help_1)} <b>" +
                    hashtag.name() + "</b> " +
                    resources.getString(R.string.hashtag_empty_help_2)
        ))
    }

    /**
     * Rebuilds the rows without a fetch, so changed user settings show on the photos already
     * loaded.
     */
    private val userSettingsUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            buildDataSet()
        }
    }

    /**
     * Sets currentIndex to 0 before a full reload. On the next onResume, if the provider resolves
     * story indexes for 0, the list scrolls there instead of fetching again.
     */
    private val feedReloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            photoProvider.currentIndex = 0
            getItems()
            updateNumberOfPhotos()
        }
    }

    /**
     * Full reload that leaves currentIndex unchanged.
     */
    private val groupsReloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getItems()
            updateNumberOfPhotos()
        }
    }

    private val photoProviderCallback = object : PhotoProvider.PhotoProviderCallback {
        // Whether the empty view shows depends on the provider's photo count, not on the row
        // count; the rows are rebuilt afterwards.
        override fun didFetchPhotos(reachedEnd: Boolean) {
            allPhotosFetched = reachedEnd
            this@GroupFeedFragment.toggleEmptyView(photoProvider.photos.size == 0)
            toggleRefreshing(false)
            buildDataSet()
        }

        // Only an invalid session token leads to the logout dialog; any other error is shown as a
        // toast with its message.
        override fun failedToFetchPhotos(e: Exception) {
            toggleRefreshing(false)
            // Check if the session has expired
            if (e is ParseException && e.code == ParseException.INVALID_SESSION_TOKEN) {
                // The session has expired
                // Show a dialog that it has expired
                // And log out
                this@GroupFeedFragment.context?.let {
                    val items: Array<CharSequence> = arrayOf("\u039f\u039a")
                    val builder = AlertDialog.Builder(it)
                    builder.setTitle("Your session has expired. Please login in again.")
                    // Tapping the single item logs out only when the host is a SybevexActivity;
                    // with any other host the dialog just closes. continueWith runs when the
                    // logout task completes, whether it succeeded or failed.
                    builder.setItems(items) { _, _ ->
                        activity?.let { a ->
                            (a as? SybevexActivity)?.let { pa ->
                                pa.logOut()
                                    .continueWith { task: Task<Void?> ->
                                        // finish SybevexActivity
                                        pa.finish()

                                        // restart app flow
                                        pa.applicationContext.let { c ->
                                            val intent = Intent(c, Splash::class.java).apply {
                                                // CLEAR_TASK together with NEW_TASK clears the whole
                                                // task, so Splash starts as its only activity and
                                                // Back does not return to this feed.
                                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            }
                                            this@GroupFeedFragment.startActivity(intent)
                                        }
                                        // The Bolts continuation has to return a value, so it
                                        // returns null.
                                        return@continueWith null
                                    }
                            }
                        }
                    }
                    builder.show()
                }
            } else {
                Toast.makeText(
                    activity, e.localizedMessage, Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Runs on every scroll event. With 20 items and the last visible index at 15, the
            // difference is 5, which is at or below the limit, so the next page is requested.
            // Paging is skipped once all photos are fetched or while the spinner shows a full
            // reload.
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            if (layoutManager.itemCount - lastVisibleItem <=  5 && !allPhotosFetched) {
                if (!swipeRefreshLayout.isRefreshing) {
                    getMoreItems()
                }
            }
        }
    }

    /**
     * Remembers which photo's comment field is active and tells the host that comment mode has
     * started.
     */
    override fun didBecomeActiveField(photoId: String) {
        activeCommentField = photoId
        listener?.let { li -> li.didEnterCommentMode() }
    }

    /**
     * Only the field recorded in activeCommentField can end comment mode; it hides the keyboard
     * and tells the host.
     */
    override fun didEndActiveField(photoId: String) {
        if (activeCommentField == photoId) {
            activeCommentField = null
            hideKeyboard()
            listener?.let { li -> li.didExitCommentMode() }
        }
    }

    /**
     * Opens TagsDetailActivity with the tapped tags passed under "tags".
     */
    override fun didSelectTags(tags: Array<String>) {
        val intent = Intent(activity, TagsDetailActivity::class.java).apply {
            putExtra("tags", tags)
        }
        activity?.startActivity(intent)
    }

    /**
     * Fetches the commented photo again after a comment. The callback may run off the main thread,
     * so the swap and rebuild are posted to the UI thread. The fresh photo replaces the entry with
     * the same objectId, and nothing happens if that photo is no longer in the provider or the
     * fetch failed.
     */
    override fun didMakeComment(parseObjectId: String) {
        Fetch.photo(parseObjectId, true, object : GetCallback<Photo> {
            override fun done(photo: Photo?, e: ParseException?) {
                activity?.let {
                    it.runOnUiThread(object : java.lang.Runnable {
                        override fun run() {
                            if (e == null && photo != null) {
                                val photoIndex = photoProvider.photos.indexOfFirst {
                                    it.objectId == photo.objectId
                                }
                                if (photoIndex != -1) {
                                    photoProvider.photos[photoIndex] = photo
                                    buildDataSet()
                                }
                            }
                        }
                    })
                }
            }
        })
    }

    /**
     * Whether commenting is allowed is checked for the current user. The photo reaches
     * CommentActivity through a static field, not the intent, so it is set before the launch. The
     * result goes to the host activity, not to this fragment.
     */
    override fun openCommentModeOld(photo: Photo) {
        if (photo.isCommentAllowed(ParseUser.getCurrentUser())) {
            val intent = Intent(activity, CommentActivity::class.java).apply {
                CommentActivity.photo = photo
                putExtra("origin", 2100)
            }
            activity?.startActivityForResult(intent, 1600)
        } else {
            Toast.makeText(activity, R.string.hashtag_admin_only_comment, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * ImagePreviewActivity gets the provider key and the photo's index rather than the photo
     * itself, so it reads photos from the same provider. didClickPlay launches it the same way.
     */
    override fun didSelectPhoto(photo: Photo) {
        val intent = Intent(activity, ImagePreviewActivity::class.java).apply {
            putExtra("key", photoProvider.key)
            putExtra("index", photoProvider.indexOf(photo))
        }
        activity?.startActivity(intent)
    }

    override fun didClickPlay(photo: Photo) {
        val intent = Intent(activity, ImagePreviewActivity::class.java).apply {
            putExtra("key", photoProvider.key)
            putExtra("index", photoProvider.indexOf(photo))
        }
        activity?.startActivity(intent)
    }

    /**
     * Rebuilds once right after likePhoto returns and again when the returned task succeeds. If
     * the task is null or fails, only the first rebuild happens.
     */
    override fun didSelectLike(photo: Photo) {
        // Like
        val task = PhotoViewModel.likePhoto(photo)
        buildDataSet()
        task?.onSuccess {
            buildDataSet()
            null
        }
    }

    /**
     * Does nothing unless the host is a HashtagActivity.
     */
    override fun didSelectDownload(photo: Photo) {
        (activity as? HashtagActivity)?.let { a ->
            a.showShareDialogIfPermitted(photo)
        }
    }

    /**
     * With one name the hashtag opens at once, with several a chooser is shown, and with none
     * nothing happens. The chosen position is used as an index into photo.hashtagsArray(), so
     * hashtagNames must be in the same order.
     */
    override fun didSelectHashtag(hashtagNames: List<String>, photo: Photo) {
        when {
            hashtagNames.size == 1 -> showHashtag(0, photo)
            hashtagNames.size > 1 -> {
                val title = activity?.getString(R.string.choose_hashtag_title)
                title?.let {
                    showAlertDialog(it, hashtagNames, object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            showHashtag(position, photo)
                        }
                    })
                }
            }
        }
    }

    /**
     * The index is taken from flattenedPhotos and is -1 when the photo is not found. It is stored
     * so that onResume can scroll back to this photo after translating.
     */
    override fun didSelectTranslatePhoto(photo: Photo) {
        val currentIndex = photoProvider.flattenedPhotos.indexOfFirst {
            it.objectId == photo.objectId
        }

        photoProvider.currentIndex = currentIndex

        val intent = Intent(activity, TranslateActivity::class.java).apply {
            putStringArrayListExtra("texts", photo.translationTexts())
        }
        activity?.startActivityForResult(intent, REQUEST_TRANSLATE_CODE)
    }

    /**
     * Starts the same flow as editPhoto but with PostType.ADD and without the web-post check; the
     * existing story goes through a static field.
     */
    override fun didSelectAddPhoto(photo: Photo) {
        // Set the photo story to the fragment
        LibraryThumbnailFragment.existingStory = photo.completeStory()
        val intent = Intent(activity, LibraryActivity::class.java).apply {
            putExtra("storyline", photo.getStoryline())
            putExtra("postType", LibraryActivity.PostType.ADD.ordinal)
            putExtra("preselected", ArrayList(photo.hashtagsArray()))
        }
        activity?.startActivity(intent)
    }

    /**
     * The menu depends on who is asking. The creator gets edit-comments, edit and delete; a
     * hashtag admin or owner gets edit-comments, delete and report; anyone else gets edit-comments
     * and report.
     */
    override fun didSelectMore(photo: Photo) {
        activity?.let { a ->
            val menuItems = ArrayList<String>()
            if (photo.createdBy().objectId == ParseUser.getCurrentUser().objectId) {
                // Photo's creator is current user
                // Options are 'Edit Comments', 'Edit', and 'Delete'
                menuItems.add(a.getString(R.string.dialog_edit_comments))
                menuItems.add(a.getString(R.string.dialog_edit))
                menuItems.add(a.getString(R.string.dialog_delete))
            } else {
                // The photo was created by someone else
                // Now check if they're a HashTag owner or Admin
                if (photo.isAdminOrOwner(ParseUser.getCurrentUser())) {
                    // The user is a HashTag owner or Admin
                    // Options are 'Edit Comments', 'Delete', and 'Report'
                    menuItems.add(a.getString(R.string.dialog_edit_comments))
                    menuItems.add(a.getString(R.string.dialog_delete))
                    menuItems.add(a.getString(R.string.dialog_report))
                } else {
                    // The user is NOT a HashTag owner or Admin
                    // Options are 'Edit Comments' and 'Report'
                    menuItems.add(a.getString(R.string.dialog_edit_comments))
                    menuItems.add(a.getString(R.string.dialog_report))
                }
            }

            // Show the dialog
            showAlertDialog(a.getString(R.string.dialog_more), menuItems, object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The tapped entry is matched by its localized text, so the four option
                    // strings must differ from each other.
                    val item = menuItems[position]
                    when (item) {
                        a.getString(R.string.dialog_edit) -> {
                            // Edit the image
                            editPhoto(photo, a)
                        }

                        a.getString(R.string.dialog_edit_comments) -> {
                            // Edit Comments
                            val intent = Intent(activity, CommentActivity::class.java).apply {
                                CommentActivity.photo = photo
                                putExtra(
                                    "origin",
                                    2100
                                )
                            }
                            a.startActivityForResult(intent, 1600)
                        }

                        a.getString(R.string.dialog_report) -> {
                            // The user can report abuse
                            ReportActivity.photo = photo
                            val intent = Intent(activity, ReportActivity::class.java)
                            a.startActivity(intent)
                        }

                        a.getString(R.string.dialog_delete) -> {
                            // Delete the photo
                            showDeletePhotoConfirmation(photo)
                        }
                    }
                }
            })
        }
    }

    /**
     * Uses the same path as editing a posted photo, including the web-post check.
     */
    override fun editDraftPhoto(photo: Photo) {
        activity?.let {
            editPhoto(photo, it)
        }
    }

    /**
     * Unlike posts, drafts are deleted without the confirmation dialog.
     */
    override fun deleteDraftPhoto(photo: Photo) {
        deletePhoto(photo)
    }

    /**
     * Passes the seen-by list and the post id as extras to PostSeenActivity.
     */
    override fun showPostSeen(parseObjectId: String, postSeenUsers: ArrayList<DataPostSeenUser>) {
        activity?.let { a ->
            val intent = Intent(a, PostSeenActivity::class.java).apply {
                putExtra("POST_SEEN_USERS", postSeenUsers)
                putExtra("PARSE_OBJ_ID", parseObjectId)
            }
            a.startActivity(intent)
        }
    }

    /**
     * Reads the hashtag at the chosen position and casts it to Hashtag; only members of that
     * hashtag may open it.
     */
    private fun showHashtag(position: Int, photo: Photo) {
        // Open the selected hashtag of the photo
        val selectedHashtag = photo.hashtagsArray()[position] as Hashtag
        if (selectedHashtag.isMember(ParseUser.getCurrentUser())) {
            // The current user is a member of this Hashtag
            // So open it
            val intent = Intent(activity, HashtagActivity::class.java).apply {
                putExtra("URL", "sybevex://hashtag/#" + selectedHashtag.objectId)
                putExtra("ID", selectedHashtag.objectId)
                putExtra("GROUP", selectedHashtag as Parcelable)
            }
            activity?.startActivity(intent)
        } else {
            // The current user is not a member of this HashTag
            // So he can't open it
            Toast.makeText(activity, R.string.not_member, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Does nothing unless the host is a HashtagActivity. The wrapper calls the caller's listener
     * first and then dismisses the dialog stored in the dialog field, which is set when the dialog
     * is shown.
     */
    private fun showAlertDialog(title: String, items: List<String>, onItemClickListener: AdapterView.OnItemClickListener) {
        (activity as? HashtagActivity)?.let { a ->
            a.createListView(items, object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    onItemClickListener.onItemClick(parent, view, position, id)
                    dialog?.dismiss()
                }
            }).also { listView ->
                val builder = AlertDialog.Builder(a, R.style.schedule_dialog)
                builder.setTitle(title)
                builder.setView(listView)
                builder.setNegativeButton(activity?.getString(R.string.cancel), null)
                dialog = builder.show()
            }
        }
    }

    /**
     * Web posts are turned away with a toast before any dialog is shown; other posts are deleted
     * only after the positive button is pressed.
     */
    internal fun showDeletePhotoConfirmation(photo: Photo) {
        // Check if the photo is a post from the web
        // This can only be deleted from within the web app
        if (photo.isWebPost()) {
            Toast.makeText(activity, R.string.web_post_delete_only, Toast.LENGTH_LONG).show()
            return
        }

        // Not a web post, so it can be deleted
        activity?.let { a ->
            val builder = AlertDialog.Builder(a, R.style.schedule_dialog)
            builder.setTitle(R.string.post_delete_title)
            builder.setMessage(R.string.post_delete_body)
            builder.setPositiveButton(R.string.post_delete_button, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Delete the confirmed photo
                    deletePhoto(photo)
                }
            })
            builder.setNegativeButton(R.string.cancel, null)
            builder.show()
        }
    }

    /**
     * Takes the activity as a parameter so that the more-menu closure can pass the activity it
     * captured. The story goes to LibraryActivity through a static field set before the launch.
     */
    internal fun editPhoto(photo: Photo, activity: FragmentActivity) {
        // Check if the photo is a post from the web
        // This can only be edited from within the web app
        if (photo.isWebPost()) {
            Toast.makeText(activity, R.string.web_post_edit_only, Toast.LENGTH_LONG).show()
            return
        }

        // Not a web post, so it can be edited
        // Set the photo story to the fragment
        LibraryThumbnailFragment.existingStory = photo.completeStory()
        val intent = Intent(activity, LibraryActivity::class.java).apply {
            putExtra("storyline", photo.getStoryline())
            putExtra("postType", LibraryActivity.PostType.EDIT.ordinal)
            putExtra("preselected", ArrayList(photo.hashtagsArray()))
        }
        activity.startActivity(intent)
    }

    /**
     * The continuation runs on the UI thread whether or not the delete failed. On failure it shows
     * the error, and in both cases it clears the cached activities result, rebuilds the rows and
     * starts a full fetch.
     */
    private fun deletePhoto(photo: Photo) {
        // Delete the photo, then reload the feed on the UI thread
        Requests.deletePhoto(photo)
            .continueWith({ task ->
                if (task.isFaulted) {
                    activity?.let { a ->
                        Toast.makeText(a, task.error?.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                }
                Queries.activitiesAll().clearCachedResult()
                buildDataSet()
                getItems()
                null
            }, Task.UI_THREAD_EXECUTOR)
    }

    /**
     * Pull-to-refresh does a full reload and updates the host's photo count.
     */
    override fun onRefresh() {
        getItems()
        updateNumberOfPhotos()
    }
}
