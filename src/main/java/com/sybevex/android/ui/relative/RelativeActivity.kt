/*
 * Drives a relative form whose rows are DataItem values shown by RelativeRecyclerAdapter. Typed
 * text comes back through the adapter callbacks into the activity's own fields, and setupData
 * rebuilds the row list from those fields whenever the mode or photo changes. save posts the
 * relative through BackendRelative, uploads the picked bitmap to the saved resource's image link,
 * then reloads the child through BackendPresence and finishes with it. A failing step dismisses
 * the busy dialog and shows a toast, leaving the screen open for another try.
 */
package com.sybevex.android.ui.relative

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.common.BusyDialogFragment
import com.sybevex.android.common.hideKeyboard
import com.sybevex.android.network.jsonapi.backend.Backend
import com.sybevex.android.network.jsonapi.backend.BackendPresence
import com.sybevex.android.network.jsonapi.backend.BackendRelative
import com.sybevex.android.network.jsonapi.backend.CallbackObject
import com.sybevex.android.network.jsonapi.backend.CallbackPost
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject
import com.sybevex.android.network.jsonapi.models.presence.Child
import com.sybevex.android.network.jsonapi.models.schedule.Relative
import com.sybevex.android.ui.camera.CaptureActivity

import moe.banana.jsonapi2.ObjectDocument

import java.io.Serializable

/**
 * Shows a child's relative, and adds or edits one with a photo. VIEW starts read-only and the
 * toolbar button switches to EDIT. A save returns the child, fetched again, under KEY_CHILD.
 */
class RelativeActivity : SybevexActivity(), RelativeRecyclerAdapterCallback, View.OnClickListener {

    /**
     * Intent keys: callers pass the mode, the relative or its URL, and the child id and URL;
     * CHILD_KEY names the extra of the result.
     */
    companion object {
        const val MODE_KEY = "KEY_RELATIVES_MODE"
        const val RELATIVE_KEY = "KEY_RELATIVE"
        const val RELATIVE_URL_KEY = "KEY_RELATIVES_URL"
        const val CHILD_ID_KEY = "KEY_CHILD_ID"
        const val CHILD_URL_KEY = "KEY_CHILD_URL"
        const val CHILD_KEY = "KEY_CHILD"
    }

    /**
     * Moves from VIEW to EDIT on the action button, and from NEW to EDIT after a first save that
     * returns a self link.
     */
    private var mode: RelativeMode = RelativeMode.VIEW
    private var relative: Relative? = null
    /**
     * Set from the intent or the relative's self link, and after a create from the response;
     * createRelative receives it as is, including null.
     */
    private var relativeURL: String? = null
    private var childId: String? = null
    private var childURL: String? = null

    // What the fields hold now; they start from the relative and follow every edit.
    private var name: String? = null
    private var relation: String? = null
    private var email: String? = null
    private var phone1: String? = null
    private var phone2: String? = null
    private var bitmap: Bitmap? = null

    /**
     * setupData replaces this list rather than changing it, so each rebuild is handed to the
     * adapter through update.
     */
    var dataSet: ArrayList<DataItem> = arrayListOf()
    private lateinit var adapter: RelativeRecyclerAdapter
    /**
     * Set when saving starts and dismissed by handleChildSuccess or handleFailure.
     */
    private var loader: BusyDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.relative)

        // A missing or wrong-typed mode extra falls back to VIEW; relativeURL prefers the URL
        // extra, then the passed relative's self link, and stays null with neither.
        mode = intent.getSerializableExtra(MODE_KEY) as? RelativeMode ?: RelativeMode.VIEW
        relative = intent.getSerializableExtra(RELATIVE_KEY) as? Relative
        relativeURL = intent.getStringExtra(RELATIVE_URL_KEY) ?: relative?.selfURL()
        childId = intent.getStringExtra(CHILD_ID_KEY)
        childURL = intent.getStringExtra(CHILD_URL_KEY)

        // The editable copies start from the passed relative, or null when none was passed.
        name = relative?.name
        relation = relative?.relation
        email = relative?.email
        phone1 = relative?.phone1
        phone2 = relative?.phone2

        val toolbar = findViewById<View>(R.id.toolbar)
        toolbar.findViewById<ImageButton>(R.id.backButton).setOnClickListener(this)
        toolbar.findViewById<Button>(R.id.actionButton).setOnClickListener(this)
        setupToolbar()

        setupData()
        // The adapter is created after setupData so it starts with the filled list.
        adapter = RelativeRecyclerAdapter(dataSet, mode, this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onBackPressed() {
        // The slide animation is the same one used when a save finishes.
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backButton -> onBackPressed()
            R.id.actionButton -> {
                if (mode == RelativeMode.VIEW) {
                    // Editing starts on the same screen; the rows are bound again as editable.
                    mode = RelativeMode.EDIT
                    setupToolbar()
                    setupData()
                    adapter.update(dataSet, mode)
                } else {
                    hideKeyboard()
                    // In NEW and EDIT mode the action button saves.
                    save()
                }
            }
        }
    }

    // region Adapter callback

    override fun didSelectPhoto() {
        // forceSquare is true, so the editor crops to a square; the image comes back in
        // onActivityResult under REQUEST_UPDATE_RELATIVE_IMAGE.
        CaptureActivity.showDialog(this, REQUEST_UPDATE_RELATIVE_IMAGE, true)
    }

    override fun didTypeName(name: String) {
        // The callbacks only store text; nothing is sent and no rows are rebuilt until save or a
        // photo change.
        this.name = name
    }

    override fun didTypeRelation(relation: String) {
        this.relation = relation
    }

    override fun didTypeEmail(email: String) {
        this.email = email
    }

    override fun didTypePhone1(phone1: String) {
        this.phone1 = phone1
    }

    override fun didTypePhone2(phone2: String) {
        this.phone2 = phone2
    }

    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The capture screen returns the picked or taken image as a URI string under "result".
        if (requestCode == REQUEST_UPDATE_RELATIVE_IMAGE && resultCode == Activity.RESULT_OK) {
            val result = data?.getStringExtra("result") ?: return
            // Glide decodes to a 400 by 400 center-cropped bitmap: a 1200 x 900 photo is scaled by
            // 400/900 to about 533 x 400, then its middle 400 columns are kept.
            Glide.with(this).asBitmap().load(Uri.parse(result)).centerCrop().into(object : CustomTarget<Bitmap>(400, 400) {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The photo is only shown here; it is uploaded when the relative is saved.
                    bitmap = resource
                    setupData()
                    adapter.update(dataSet, mode)
                }

                // The bitmap field keeps its reference when Glide clears the target.
                override fun onLoadCleared(placeholder: Drawable?) { }
            })
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar)
        // NEW shows a fixed title; otherwise it is the name the relative had when the screen
        // opened, not the one being typed.
        toolbar.findViewById<TextView>(R.id.titleTextView).text =
            if (mode == RelativeMode.NEW) getString(R.string.presence_relative_title_new) else relative?.name
        // Reads Edit only in VIEW; NEW and EDIT show Save, matching the branch in onClick.
        toolbar.findViewById<Button>(R.id.actionButton).text =
            getString(if (mode == RelativeMode.VIEW) R.string.presence_relative_edit else R.string.presence_relative_save)
    }

    /**
     * Photo first, then the fields in a fixed order, holding the current values.
     */
    private fun setupData() {
        val tempDataSet = arrayListOf<DataItem>()
        // The photo row gets both the stored image URL and any newly picked bitmap, so it can show
        // an unsaved pick.
        tempDataSet.add(DataItem.PhotoItem(relative?.image, bitmap))
        tempDataSet.add(DataItem.FieldItemName(getString(R.string.presence_relative_name), getString(R.string.presence_relative_name_placeholder), name))
        tempDataSet.add(DataItem.FieldItemRelation(getString(R.string.presence_relative_relation), getString(R.string.presence_relative_relation_placeholder), relation))
        tempDataSet.add(DataItem.FieldItemEmail(getString(R.string.presence_relative_email), getString(R.string.presence_relative_email_placeholder), email))
        tempDataSet.add(DataItem.FieldItemPhone1(getString(R.string.presence_relative_phone1), getString(R.string.presence_relative_phone_placeholder), phone1))
        tempDataSet.add(DataItem.FieldItemPhone2(getString(R.string.presence_relative_phone2), getString(R.string.presence_relative_phone_placeholder), phone2))
        dataSet = tempDataSet
    }

    /**
     * Sends the relative, then its new photo if one was picked, then fetches the child again.
     */
    private fun save() {
        // A name of only spaces trims to empty and is refused; the trimmed name is what gets sent.
        val theName = name?.trim()
        if (theName.isNullOrEmpty()) {
            Toast.makeText(this, R.string.presence_relative_name_required, Toast.LENGTH_LONG).show()
            return
        }
        val theChildId = childId
        // createRelative needs a non-null child id, so saving stops before any request is made.
        if (theChildId == null) {
            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show()
            return
        }

        // The busy dialog stays up across the whole chain of requests.
        loader = BusyDialogFragment.show(supportFragmentManager)
        val activity = this
        // Empty fields are left out of the request.
        BackendRelative(this).createRelative(relativeURL, mode, theChildId, theName,
            relation?.ifBlank { null }, email?.ifBlank { null }, phone1?.ifBlank { null }, phone2?.ifBlank { null },
            object : CallbackObject<Relative> {
                override fun onSuccess(res: Relative) {
                    // Once created, a later save updates this relative rather than adding another.
                    if (mode == RelativeMode.NEW) {
                        // Without a self link in the response, mode stays NEW and relativeURL is
                        // unchanged.
                        res.selfURL()?.let {
                            relativeURL = it
                            mode = RelativeMode.EDIT
                        }
                    }
                    // Backend callbacks run on OkHttp's worker thread, where the blocking upload
                    // may run too.
                    val theBitmap = bitmap
                    // The photo goes to the image link of the relative just saved; with no picked
                    // photo or no links, the child is fetched at once.
                    val links = res.links
                    if (theBitmap != null && links != null) {
                        try {
                            BackendRelative(activity).uploadImage(Backend.getImageLink(links), theBitmap, activity, object : CallbackPost {
                                override fun onSuccess() {
                                    fetchChild()
                                }

                                override fun onFailure(errorCode: String?, errorMessage: String?) {
                                    handleFailure()
                                }
                            })
                        } catch (e: Exception) {
                            // An exception thrown while starting the upload is reported like a
                            // failed upload.
                            handleFailure()
                        }
                    } else {
                        fetchChild()
                    }
                }

                override fun onFailure() {
                    handleFailure()
                }
            })
    }

    private fun fetchChild() {
        val theChildURL = childURL
        // Without a child URL the screen still finishes with RESULT_OK, just without the child
        // extra.
        if (theChildURL == null) {
            handleChildSuccess(null)
            return
        }
        BackendPresence(this).getChild(theChildURL, object : JSONAPICallbackObject<Child> {
            override fun onSuccess(res: ObjectDocument<Child>?) {
                // A document without a primary resource also finishes, without the child extra.
                handleChildSuccess(res?.get())
            }

            // HTTP client errors are treated like any other failure.
            override fun onClientError(status: Int?, body: String?) {
                handleFailure()
            }

            override fun onFailure() {
                handleFailure()
            }
        })
    }

    private fun handleChildSuccess(child: Child?) {
        // Posted to the UI thread because it is reached from backend callbacks as well as directly
        // from fetchChild.
        runOnUiThread {
            loader?.dismissAllowingStateLoss()
            val result = Intent()
            if (child != null) {
                // The caller reads the child back as a Serializable under CHILD_KEY.
                result.putExtra(CHILD_KEY, child as Serializable)
            }
            setResult(Activity.RESULT_OK, result)
            finish()
            overridePendingTransition(R.anim.enter_left, R.anim.exit_right)
        }
    }

    private fun handleFailure() {
        // The screen stays open with the typed values and current mode, so Save can be tried
        // again; after a create, mode is already EDIT, so a retry updates that relative.
        runOnUiThread {
            loader?.dismissAllowingStateLoss()
            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show()
        }
    }
}
