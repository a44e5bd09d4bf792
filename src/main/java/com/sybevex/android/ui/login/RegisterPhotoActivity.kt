/*
 * Optional profile-photo step at the end of registration. Tapping the photo or the edit button
 * opens CaptureActivity's dialog with request code 1950. onActivityResult loads the returned image
 * as a 400x400 center-cropped bitmap, sets it on the current ParseUser and saves the user. After a
 * successful save, the bitmap goes into Sybevex.authorPhotoCache under the user's objectId, and
 * several named notifications are sent. One of them, PROFILE_PHOTO_UPDATED, is the action this
 * screen's receiver listens for to refresh its image view from the cache. Next goes to the main
 * screen whether or not a photo was set.
 */
package com.sybevex.android.ui.login

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sybevex.android.Sybevex
import com.sybevex.android.SybevexActivity
import com.sybevex.android.SybevexActivityShared
import com.sybevex.android.R
import com.sybevex.android.extra.Notify
import com.sybevex.android.ui.camera.CaptureActivity
import de.hdodenhof.circleimageview.CircleImageView

class RegisterPhotoActivity: SybevexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register_photo)
        setupProfilePhotoImageView()
        setupProfilePhotoEditButton()
        setupNextButton()
        // Registered in onCreate and removed in onDestroy, so the receiver is active for the
        // lifetime of this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateProfilePhoto, IntentFilter("PROFILE_PHOTO_UPDATED"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateProfilePhoto)
    }

    private val updateProfilePhoto = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
           updateProfilePicFromCache()
        }
    }

    /**
     * Expects the cache to hold a Bitmap for the current user's objectId; the non-null cast throws
     * if the entry is missing or of another type.
     */
    private fun updateProfilePicFromCache() {
        var profileImageView = findViewById<CircleImageView>(R.id.register_photo_profile_image_view)
        var user = Sybevex.authorPhotoCache.get(ParseUser.getCurrentUser().objectId) as Bitmap
        profileImageView.setImageBitmap(user)
    }

    private fun setupProfilePhotoImageView() {
        findViewById<CircleImageView>(R.id.register_photo_profile_image_view).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Passes the same request code, 1950, that onActivityResult checks to
                    // recognise this result.
                    CaptureActivity.showDialog(this@RegisterPhotoActivity,
                        1950, true)
                }
            }
        )
    }

    private fun setupProfilePhotoEditButton() {
        findViewById<Button>(R.id.register_photo_edit_button).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    CaptureActivity.showDialog(this@RegisterPhotoActivity,
                        1950, true)
                }
            }
        )
    }

    private fun setupNextButton() {
        findViewById<Button>(R.id.register_photo_next_button).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startMainActivity(this@RegisterPhotoActivity)
                }
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with another request code, or any result other than RESULT_OK, are ignored.
        if (requestCode == 1950 &&
            resultCode == Activity.RESULT_OK) {
            // The path comes from the result extra; when no URI can be made from it, nothing is
            // loaded.
            var uriFileBackup = SybevexActivityShared.getUriFileBackup(data?.getStringExtra("result"))
            if (uriFileBackup != null) {
                // CustomTarget with 400 by 400 asks Glide for a bitmap of that size, and
                // centerCrop fills it by cropping the excess.
                Glide.with(this).asBitmap().load(uriFileBackup).centerCrop().into(object: CustomTarget<Bitmap>(400, 400) {

                    override fun onLoadCleared(placeholder: Drawable?) { }

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // A separate immutable copy goes into the cache so the cached image does
                        // not depend on the bitmap Glide passes in; ARGB_8888 covers a source
                        // bitmap whose config is null.
                        val cachedPhoto = resource.copy(resource.config ?: Bitmap.Config.ARGB_8888, false)
                        SybevexActivityShared.setUserImage(ParseUser.getCurrentUser(), resource)
                        ParseUser.getCurrentUser().saveInBackground(object : SaveCallback {
                            override fun done(e: ParseException?) {
                                if (e == null) {
                                    Log.d(TAG, "SAVED IMAGE")
                                    // The cache is filled only after the save succeeds and before
                                    // the notifications, so a refresh triggered by
                                    // PROFILE_PHOTO_UPDATED finds the new image.
                                    Sybevex.authorPhotoCache.put(ParseUser.getCurrentUser().objectId, cachedPhoto)
                                    Notify.notify(this@RegisterPhotoActivity, "PROFILE_PHOTO_UPDATED")
                                    Notify.notify(this@RegisterPhotoActivity, "ACCOUNT_UPDATE_USER")
                                    Notify.notify(this@RegisterPhotoActivity, "HOME_RELOAD")
                                    Notify.notify(this@RegisterPhotoActivity, "HASHTAGS_RELOAD")
                                } else {
                                    // On a failed save the photo is neither cached nor announced;
                                    // the error is only logged.
                                    Log.e(TAG, e.toString())
                                }
                            }
                        })
                    }
                })
            }
        }
    }

}
