/*
 * Shows the current user's name, email and profile photo. It fills them first from the locally
 * held ParseUser and the shared author photo cache, then refreshes them through a background fetch
 * in updateUser. The same refresh runs whenever an "ACCOUNT_UPDATE_USER" local broadcast arrives;
 * the receiver is registered in onCreate and removed in onDestroy. Tapping the photo opens the
 * capture dialog with request code 1950. The returned image is cropped to 400x400, stored on the
 * user, saved, cached by object id and announced to other screens through broadcasts. The buttons
 * open the edit, password and settings screens.
 */
package com.sybevex.android.ui.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.sybevex.android.Sybevex;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.SybevexActivityShared;
import com.sybevex.android.R;
import com.sybevex.android.extra.ImgUtils;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.ui.camera.CaptureActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Objects;

public class AccountActivity extends SybevexActivity implements View.OnClickListener {

    private static final String TAG = "ACCOUNT";

    /**
     * Last values shown for the user. onCreate writes them from the local user, and updateUser
     * overwrites them with the fetched data.
     */
    private String mFirstName;
    private String mLastName;
    private String mEmail;

    private CircleImageView img;
    /**
     * Shown while the thumbnail bytes download in updateUser, and hidden again when that
     * download's callback runs.
     */
    private ProgressBar imgProgress;
    private Button btnEditImg;
    private Button btnChangePassword;
    private TextView firstName;
    private TextView lastName;
    private TextView email;

    /**
     * Re-fetches the user on each "ACCOUNT_UPDATE_USER" broadcast, including the one this screen
     * sends after its own photo save. LocalBroadcastManager delivers it on the main thread, so the
     * view updates in updateUser run there.
     */
    private BroadcastReceiver updateUserReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUser();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account);

        // Registered before the first updateUser call, so a broadcast sent while this screen is
        // alive is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateUserReciver, new IntentFilter("ACCOUNT_UPDATE_USER"));

        ImageButton closeButton = (ImageButton) findViewById(R.id.toolbar_left);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnEditImg = findViewById(R.id.account_img_edit);
        btnEditImg.setOnClickListener(this);

        btnChangePassword = findViewById(R.id.account_change_password);
        // Without permission the button is made INVISIBLE and gets no listener, so onClick never
        // receives it. INVISIBLE still keeps its space in the layout.
        if (SybevexUser.canChangePassword()) {
            btnChangePassword.setVisibility(View.VISIBLE);
            btnChangePassword.setOnClickListener(this);
        } else {
            btnChangePassword.setVisibility(View.INVISIBLE);
        }

        img = (CircleImageView) findViewById(R.id.account_img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1950 must match the check in onActivityResult, or the chosen image
                // is ignored.
                CaptureActivity.showDialog(AccountActivity.this, 1950, true);
            }
        });

        imgProgress = (ProgressBar) findViewById(R.id.account_img_progress);

        firstName = (TextView) findViewById(R.id.account_firstname);
        lastName = (TextView) findViewById(R.id.account_lastname);
        email = (TextView) findViewById(R.id.account_email);

        ImageButton btnSettings = (ImageButton) findViewById(R.id.toolbar_settings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent aSettings = new Intent(AccountActivity.this, AccountSettingsActivity.class);
                startActivity(aSettings);
            }
        });

        // SETUP USER
        try {
            // requireNonNull throws if the user has no "firstName" or "lastName". A null current
            // user also throws. The catch below then leaves the views with their layout text and
            // skips the cache lookup; updateUser still runs afterwards.
            mFirstName = Objects.requireNonNull(ParseUser.getCurrentUser().get("firstName")).toString();
            mLastName = Objects.requireNonNull(ParseUser.getCurrentUser().get("lastName")).toString();
            // The email view shows getEmail here, while updateUser later replaces it with the
            // username.
            mEmail = ParseUser.getCurrentUser().getEmail();

            firstName.setText(mFirstName);
            lastName.setText(mLastName);
            email.setText(mEmail);

            // SETUP PROFILE PHOTO
            Bitmap photo = Sybevex.authorPhotoCache.get(ParseUser.getCurrentUser().getObjectId());
            // On a cache miss the layout's default image stays until updateUser downloads the
            // thumbnail.
            if (photo != null) {
                img.setImageBitmap(photo);
            }
        } catch (Exception ex) {
            Log.e("AccountActivity", ex.toString());
        }

        // GET UPDATE FOR CURRENT USER DATA
        updateUser();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate. Without it the manager would keep delivering to
        // a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateUserReciver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1950) {
            // A cancelled or failed capture returns here, with nothing changed and nothing saved.
            if (resultCode != RESULT_OK) {
                return;
            }

            // The capture screen is expected to return the image location as a "result" string
            // extra.
            Uri uri = Uri.parse(data.getStringExtra("result"));

            if (uri != null) {
                // Glide decodes the image and centre-crops it to 400x400 pixels. It then calls
                // onResourceReady on the main thread, which is where the progress dialog is shown.
                Glide
                        .with(this)
                        .asBitmap()
                        .load(uri)
                        .centerCrop()
                        .into(new CustomTarget<Bitmap>(400, 400) {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                showProgressDialog(s(R.string.saving));

                                // Takes an immutable copy before the bitmap is handed to
                                // setUserImage, so the cache holds its own bitmap. The copy uses
                                // the source's config, or ARGB_8888 when getConfig returns null.
                                final Bitmap cachedPhoto = resource.copy(resource.getConfig() != null ? resource.getConfig() : Bitmap.Config.ARGB_8888, false);
                                SybevexActivityShared.setUserImage(ParseUser.getCurrentUser(), resource);

                                // Saves the current user in the background. The dialog stays up
                                // until the callback runs.
                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        if (e == null) {
                                            Log.d(TAG, "SAVED IMAGE");

                                            // The cache is updated only after a successful save,
                                            // so a failed save leaves the old cached photo in
                                            // place.
                                            Sybevex.authorPhotoCache.put(ParseUser.getCurrentUser().getObjectId(), cachedPhoto);

                                            // AccountEdit listens for "PROFILE_PHOTO_UPDATED" and
                                            // redraws its photo from the cache entry written just
                                            // above.
                                            Notify.notify(AccountActivity.this, "PROFILE_PHOTO_UPDATED");

                                            // UPDATE PAGE
                                            Notify.notify(AccountActivity.this, "ACCOUNT_UPDATE_USER");

                                            // UPDATE HOME PAGE (GLOBALLY)
                                            Notify.notify(AccountActivity.this, "HOME_RELOAD");
                                            Notify.notify(AccountActivity.this, "HASHTAGS_RELOAD");
                                        } else {
                                            Log.e(TAG, e.toString());
                                        }

                                        // Runs on success and on failure, so the dialog never
                                        // stays open after the save completes.
                                        dismissDialog();
                                    }
                                });
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }
        }
    }

    /**
     * Fetches the current user from the server in the background. The callback then writes the
     * m-fields and the three text views, and starts a download of "thumbnailProfilePicture" into
     * the photo view, with the progress bar visible during the download. Failures are only logged,
     * and the views keep what they showed before.
     */
    public void updateUser() {
        try {
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    if (e == null && object != null) {
                        // SET DATA FIELDS
                        mFirstName = object.getString("firstName");
                        mLastName = object.getString("lastName");
                        // The email view takes the username. AccountEdit's save sets both username
                        // and email to the same value.
                        mEmail = object.getUsername();

                        try {
                            firstName.setText(mFirstName);
                            lastName.setText(mLastName);
                            email.setText(mEmail);

                            // With no thumbnail file the photo stays as set from the cache, and
                            // the progress bar is never shown.
                            if (object.getParseFile("thumbnailProfilePicture") != null) {
                                imgProgress.setVisibility(View.VISIBLE);
                                Objects.requireNonNull(object.getParseFile("thumbnailProfilePicture")).getDataInBackground(new GetDataCallback() {
                                    @Override
                                    public void done(byte[] data, ParseException e) {

                                        // Any returned bytes are decoded and shown, even when an
                                        // error is also reported.
                                        if (data != null) {
                                            img.setImageBitmap(ImgUtils.bytesToBitmap(data));
                                        } else if (e != null) {
                                            Log.e(TAG, e.toString());
                                        }

                                        // Hidden in every outcome, so a failed download does not
                                        // leave the spinner running.
                                        imgProgress.setVisibility(View.INVISIBLE);
                                    }
                                });
                            } else {
                                Log.e(TAG, "Photo null");
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, ex.toString());
                        }

                    } else {
                        if (e != null) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // Catches exceptions thrown before the fetch starts, such as when there is no current
            // user.
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void onClick(View view) {
        // Matches the clicked view by reference against the two buttons that use this activity as
        // their listener.
        if (view == btnEditImg) {
            Intent aAccountEdit = new Intent(AccountActivity.this.getActivity(), AccountEdit.class);
            startActivity(aAccountEdit);
        }

        if (view == btnChangePassword) {
            Intent aAccountPassword = new Intent(AccountActivity.this.getActivity(), AccountPasswordActivity.class);
            startActivity(aAccountPassword);
        }
    }
}
