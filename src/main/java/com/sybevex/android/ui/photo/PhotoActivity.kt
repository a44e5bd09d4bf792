/*
 * Shows one photo post, passed in the launching intent under PHOTO_KEY, as a feed-style list that
 * the user can refresh and act on. onCreate builds a PhotoProvider for that photo and a
 * FeedRecyclerAdapter over dataSet. onResume registers photoProviderCallback and starts a fetch; a
 * successful fetch rebuilds the list items through buildDataSet, and a failed one closes the
 * screen. The provider callback is registered only between onResume and onPause. Adapter callbacks
 * open the comment, translate, library, report, hashtag and preview screens, or show list dialogs
 * tracked in alertDialog, and a completed delete finishes the activity.
 */
package com.sybevex.android.ui.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import bolts.CancellationTokenSource
import bolts.Continuation
import bolts.Task

import com.parse.ParseUser
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.extra.Permissions
import com.sybevex.android.extra.model.Photo
import com.sybevex.android.extra.view.SybevexSwipeToRefresh
import com.sybevex.android.network.Queries
import com.sybevex.android.network.Requests
import com.sybevex.android.network.jsonapi.models.feed.DataPostSeenUser
import com.sybevex.android.ui.camera.LibraryActivity
import com.sybevex.android.ui.camera.LibraryThumbnailFragment
import com.sybevex.android.ui.feed.post.seen.PostSeenActivity
import com.sybevex.android.ui.feed.viewer.DataItem
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapter
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapterCallback
import com.sybevex.android.ui.feed.viewer.REQUEST_TRANSLATE_CODE
import com.sybevex.android.ui.hashtags.HashtagActivity
import com.sybevex.android.ui.report.ReportActivity
import com.sybevex.android.ui.tags.TagsDetailActivity

class PhotoActivity : SybevexActivity(), SwipeRefreshLayout.OnRefreshListener, FeedRecyclerAdapterCallback {

    /**
     * Set in onCreate only when a Photo was passed; otherwise onCreate calls finish() and returns
     * before this is assigned.
     */
    private lateinit var photoProvider: PhotoProvider
    private lateinit var adapter: FeedRecyclerAdapter
    private var alertDialog: AlertDialog? = null

    /**
     * Starts empty for the adapter and is replaced by a new list on every buildDataSet call.
     */
    private var dataSet = ArrayList<DataItem>()
    private var photo: Photo? = null

    companion object {
        const val PHOTO_KEY = "PHOTO_KEY"
    }

    /**
     * Both outcomes stop the pull-to-refresh spinner and hide the progress overlay. reachedEnd is
     * not used, and success rebuilds from whatever photoProvider.photos now holds.
     */
    private val photoProviderCallback = object : PhotoProvider.PhotoProviderCallback {
        override fun didFetchPhotos(reachedEnd: Boolean) {
            findViewById<SybevexSwipeToRefresh>(R.id.refresh).refreshing = false
            findViewById<LinearLayout>(R.id.progress).visibility = View.INVISIBLE
            buildDataSet()
        }

        override fun failedToFetchPhotos(e: Exception) {
            findViewById<SybevexSwipeToRefresh>(R.id.refresh).refreshing = false
            findViewById<LinearLayout>(R.id.progress).visibility = View.INVISIBLE
            // Any failed fetch, including a manual pull-to-refresh, shows a toast and then closes
            // the screen.
            Toast.makeText(this@PhotoActivity.baseContext, getString(R.string.error_photo_could_not_load), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_photo)

        findViewById<ImageButton>(R.id.toolbar_left).setOnClickListener { this.onBackPressed() }

        if (intent.extras != null) {
            // The safe cast yields null for a missing extra or a Parcelable of another type, and
            // the check below then finishes the activity.
            photo = intent.getParcelableExtra<Parcelable>(PHOTO_KEY) as? Photo
        }
        if (photo == null) {
            finish()
            return
        }
        // photo is non-null here, so let only unwraps it to build the provider.
        photo?.let {
            photoProvider = PhotoProvider.getPhotoProviderPhoto(it)
        }

        findViewById<SybevexSwipeToRefresh>(R.id.refresh).setColorSchemeResources(R.color.accent, R.color.primary)
        // The lambda takes the same path as onRefresh, so both routes start fetchPhoto.
        findViewById<SybevexSwipeToRefresh>(R.id.refresh).setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { fetchPhoto() })
        findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager

        // The activity passes itself as the FeedRecyclerAdapterCallback, so every row action lands
        // in the overrides below.
        adapter = FeedRecyclerAdapter(dataSet, this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        // Fills the list from photos the provider may already hold, before the first fetch in
        // onResume returns.
        buildDataSet()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    /**
     * Maps each provider photo, in order, to one of four item kinds using two tests: draft or not,
     * and empty story or not. For example, a published photo whose story() has 2 entries becomes
     * PostStory, and a draft with 0 entries becomes DraftSingle.
     */
    private fun buildDataSet() {
        val dataSet = ArrayList<DataItem>()
        val freshPhotosList = photoProvider.photos

        for (photo in freshPhotosList) {
            if (photo.isDraft) {
                if (photo.story().size == 0) {
                    dataSet.add(DataItem.DraftSingle(photo))
                } else {
                    dataSet.add(DataItem.DraftStory(photo))
                }
            } else {
                if (photo.story().size == 0) {
                    dataSet.add(DataItem.PostSingle(photo))
                } else {
                    dataSet.add(DataItem.PostStory(photo))
                }
            }

        }

        // The field and the adapter both get the new list, so later rebuilds never change a list
        // the adapter is still showing.
        this.dataSet = dataSet
        adapter.update(dataSet)
    }

    override fun onResume() {
        super.onResume()
        // The callback is added before the fetch starts, so that fetch's result can reach this
        // activity.
        photoProvider.addCallback(photoProviderCallback)
        fetchPhoto()
    }

    override fun onPause() {
        super.onPause()
        photoProvider.removeCallback(photoProviderCallback)
    }

    // SwipeRefreshLayout.OnRefreshListener
    override fun onRefresh() {
        fetchPhoto()
    }

    override fun updateFromParent() {
        fetchPhoto()
    }

    private fun fetchPhoto() {
        // The spinner shows at once and is cleared only by one of the two provider callbacks.
        findViewById<SybevexSwipeToRefresh>(R.id.refresh).refreshing = true
        val cancellationTokenSource = CancellationTokenSource()
        photoProvider.fetch(false, cancellationTokenSource)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {

            // The request code from didSelectTranslatePhoto.
            REQUEST_TRANSLATE_CODE -> {
                // A successful translation only rebuilds the items from the provider's current
                // photos; it does not fetch again.
                if (resultCode == Activity.RESULT_OK) {
                    buildDataSet()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // FeedRecyclerAdapterCallback

    override fun didSelectTags(tags: Array<String>) {
        val intent = Intent(this, TagsDetailActivity::class.java)
        intent.putExtra("tags", tags)
        startActivity(intent)
    }

    /**
     * Drops focus and the keyboard, redraws straight away, then fetches so the new comment comes
     * from the server.
     */
    override fun didMakeComment(parseObjectId: String) {
        currentFocus?.clearFocus()
        SybevexActivity.hideKeyboard(this)
        buildDataSet()
        fetchPhoto()
    }

    override fun openCommentModeOld(photo: Photo) {
        // The photo reaches CommentActivity through its static photo field rather than an intent
        // extra, so the field must be set before the screen starts. Request code 1600 is not
        // matched in onActivityResult and falls through to super.
        if (photo.isCommentAllowed(ParseUser.getCurrentUser())) {
            val intent = Intent(this, CommentActivity::class.java)
            CommentActivity.photo = photo

            intent.putExtra("origin", 2100)
            startActivityForResult(intent, 1600)
        } else {
            Toast.makeText(this, R.string.hashtag_admin_only_comment, Toast.LENGTH_LONG).show()
        }
    }

    override fun didClickPlay(photo: Photo) {
        val intent = Intent(this, ImagePreviewActivity::class.java)
        // The preview gets the provider key and the photo's index in the provider, not the Photo
        // itself.
        intent.putExtra("key", photoProvider.key)
        intent.putExtra("index", photoProvider.indexOf(photo))
        startActivity(intent)
    }

    override fun didSelectLike(photo: Photo) {
        // The list is rebuilt once right after likePhoto returns and again when the task succeeds;
        // with a null task only the first rebuild happens.
        val likePhotoTask = PhotoViewModel.likePhoto(photo)
        buildDataSet()

        if (likePhotoTask != null) {
            likePhotoTask.onSuccess(Continuation {
                buildDataSet()
                return@Continuation null
            })
        }
    }

    override fun didSelectDownload(photo: Photo) {
        // The tapped photo is not passed on; showShareDialog saves the activity's own photo field.
        showShareDialogIfPermitted()
    }

    override fun didSelectHashtag(hashtagNames: List<String>, photo: Photo) {
        // One hashtag opens directly. Several show a chooser whose row index is used as an index
        // into photo.hashtagsArray(), and an empty list does nothing.
        if (hashtagNames.size == 1) {
            showHashtag(0, photo)
        } else if (hashtagNames.size > 1) {
            val title = getString(R.string.choose_hashtag_title)

            showAlertDialog(title, hashtagNames, AdapterView.OnItemClickListener { _, _, index, _ ->
                showHashtag(index, photo)
            })

        }
    }

    override fun didSelectTranslatePhoto(photo: Photo) {
        val intent = Intent(this, TranslateActivity::class.java)
        intent.putStringArrayListExtra("texts", photo.translationTexts())
        startActivityForResult(intent, REQUEST_TRANSLATE_CODE)
    }

    override fun didSelectAddPhoto(photo: Photo) {
        // The story being extended reaches the library through a static field on
        // LibraryThumbnailFragment, and the post type is sent as an enum ordinal.
        LibraryThumbnailFragment.existingStory = photo.completeStory()
        val intent = Intent(this, LibraryActivity::class.java)
        intent.putExtra("storyline", photo.storyline)
        intent.putExtra("postType", LibraryActivity.PostType.ADD.ordinal)
        intent.putExtra("preselected", ArrayList(photo.hashtagsArray()))
        startActivity(intent)
    }

    /**
     * Menu entries depend on role. The creator gets edit comments, edit and delete; an admin or
     * owner by isAdminOrOwner gets edit comments, delete and report; everyone else gets edit
     * comments and report.
     */
    override fun didSelectMore(photo: Photo) {
        val items = ArrayList<String>()
        if (photo.createdBy().objectId == ParseUser.getCurrentUser().objectId) {
            items.add(getString(R.string.dialog_edit_comments))
            items.add(getString(R.string.dialog_edit))
            items.add(getString(R.string.dialog_delete))
        } else {
            if (photo.isAdminOrOwner(ParseUser.getCurrentUser())) {
                items.add(getString(R.string.dialog_edit_comments))
                items.add(getString(R.string.dialog_delete))
                items.add(getString(R.string.dialog_report))
            } else {
                items.add(getString(R.string.dialog_edit_comments))
                items.add(getString(R.string.dialog_report))
            }
        }

        // The chosen row is matched by its text against the same string resources, since positions
        // shift between the three role layouts.
        showAlertDialog(this.getString(R.string.dialog_more), items, AdapterView.OnItemClickListener { parent, view, position, id ->
            if (items[position] == getString(R.string.dialog_edit)) {
                editPhoto(photo)
            } else if (items[position] == getString(R.string.dialog_edit_comments)) {
                val intent = Intent(activity, CommentActivity::class.java)
                CommentActivity.photo = photo

                intent.putExtra("origin", 2100)
                startActivityForResult(intent, 1600)
            } else if (items[position] == getString(R.string.dialog_report)) {
                ReportActivity.photo = photo
                val intent = Intent(activity, ReportActivity::class.java)
                startActivity(intent)
            } else if (items[position] == getString(R.string.dialog_delete)) {
                showDeletePhotoConfirmation(photo)
            }
        })
    }

    /**
     * The active-field and photo-selection callbacks are deliberate no-ops on this screen.
     */
    override fun didBecomeActiveField(photoId: String) { }

    override fun didEndActiveField(photoId: String) { }

    override fun didSelectPhoto(photo: Photo) { }


    override fun editDraftPhoto(photo: Photo) {
        editPhoto(photo)
    }

    /**
     * A draft is deleted right away, without the confirmation dialog or the web-post check of
     * showDeletePhotoConfirmation.
     */
    override fun deleteDraftPhoto(photo: Photo) {
        deletePhoto(photo)
    }


    /**
     * The seen-user list and the object id go to PostSeenActivity as intent extras.
     */
    override fun showPostSeen(parseObjectId: String, postSeenUsers: ArrayList<DataPostSeenUser>) {
        activity?.let {
            val intent = Intent(it, PostSeenActivity::class.java)
            intent.putExtra("POST_SEEN_USERS", postSeenUsers)
            intent.putExtra("PARSE_OBJ_ID", parseObjectId)
            it.startActivity(intent)
        }
    }

    /**
     * Web posts are refused with a toast. Otherwise this matches didSelectAddPhoto, except that
     * the library is opened with PostType.EDIT.
     */
    private fun editPhoto(photo: Photo) {
        if (photo.isWebPost) {
            Toast.makeText(this, R.string.web_post_edit_only, Toast.LENGTH_LONG).show()
            return
        }

        LibraryThumbnailFragment.existingStory = photo.completeStory()
        val intent = Intent(activity, LibraryActivity::class.java)
        intent.putExtra("storyline", photo.storyline)
        intent.putExtra("postType", LibraryActivity.PostType.EDIT.ordinal)
        intent.putExtra("preselected", ArrayList(photo.hashtagsArray()))
        startActivity(intent)
    }

    private fun showShareDialogIfPermitted() {
        // Only a true result opens the dialog here; when permission is granted later,
        // onRequestPermissionsResult opens it instead.
        if (checkExternalMediaPermissions() == true) {
            showShareDialog()
        }
    }

    private fun checkExternalMediaPermissions(): Boolean? {
        return Permissions.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE,
                R.string.storage_permission_title,
                R.string.storage_permisson_description)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        // One permission is requested, so only the first grant result is checked; an empty result
        // array, which comes with a cancelled request, is ignored.
        if (requestCode == MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showShareDialog()
            }
        }
    }

    // Share/Extract

    private fun showShareDialog() {
        photo?.let {
            PhotoViewModel.savePhoto(it, this, all = true)
        }
    }

    // Alert dialog

    private fun showHashtag(index: Int, photo: Photo) {
        // index must be valid for hashtagsArray(); a chooser index comes from hashtagNames, so the
        // two lists are expected to line up.
        val hashtag = photo.hashtagsArray()[index]
        // Only members are sent to the hashtag screen, with the hashtag's id in both a URL and an
        // ID extra plus the object itself under GROUP; others get a toast.
        if (hashtag.isMember(ParseUser.getCurrentUser())) {
            val hashtagIntent = Intent(activity, HashtagActivity::class.java)
            hashtagIntent.putExtra("URL", "sybevex://hashtag/#" + hashtag.objectId)
            hashtagIntent.putExtra("ID", hashtag.objectId)
            hashtagIntent.putExtra("GROUP", hashtag)
            activity?.startActivity(hashtagIntent)
        } else {
            Toast.makeText(activity, R.string.not_member, Toast.LENGTH_LONG).show()
        }
    }

    private fun showAlertDialog(title: String, items: List<String>, onItemClickListener: AdapterView.OnItemClickListener) {
        // The caller's listener is wrapped so that the dialog closes after any row is picked.
        val listView = createListView(items, AdapterView.OnItemClickListener { parent, view, position, id ->
            onItemClickListener.onItemClick(parent, view, position, id)
            alertDialog?.dismiss()
        })

        val builder = AlertDialog.Builder(this, R.style.schedule_dialog)
        builder.setTitle(title)
        builder.setView(listView)
        builder.setNegativeButton(getString(R.string.cancel), null)
        // show() returns the dialog, which is stored so the wrapped listener above can dismiss it;
        // a later call replaces the reference.
        alertDialog = builder.show()
    }

    private fun createListView(items: List<String>?, onItemClickListener: AdapterView.OnItemClickListener): ListView {
        val listView = ListView(this)
        // With null items the ListView gets no adapter and no click listener, so it shows nothing.
        if (items != null) {
            listView.adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent) as TextView
                    // Each row's default text view is recoloured to the accent colour before it is
                    // returned.
                    view.setTextColor(resources.getColor(R.color.accent))
                    return view
                }
            }

            listView.onItemClickListener = onItemClickListener
        }

        return listView
    }

    // Delete photo

    private fun showDeletePhotoConfirmation(photo: Photo) {
        // Web posts are refused before any confirmation is shown.
        if (photo.isWebPost) {
            Toast.makeText(activity, R.string.web_post_delete_only, Toast.LENGTH_LONG).show()
            return
        }

        val builder = AlertDialog.Builder(this, R.style.schedule_dialog)
        builder.setTitle(R.string.post_delete_title)
        builder.setMessage(R.string.post_delete_body)
        builder.setPositiveButton(R.string.post_delete_button) { _, _ -> deletePhoto(photo) }
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    private fun deletePhoto(photo: Photo) {
        // The continuation runs on the UI thread, so it can show toasts and finish. On failure or
        // cancellation it shows the error message and stays on screen; on success it clears the
        // cached activitiesAll result and closes the screen.
        Requests.deletePhoto(photo).continueWith(Continuation<Void?, Void?> {
            if (it.isFaulted || it.isCancelled) {
                Toast.makeText(this, it.error?.localizedMessage, Toast.LENGTH_LONG).show()
                return@Continuation null
            }
            Queries.activitiesAll().clearCachedResult()
            finish()
            null
        }, Task.UI_THREAD_EXECUTOR)
    }
}
