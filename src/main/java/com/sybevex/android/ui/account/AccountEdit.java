/*
 * Edits the current user's name and email, and changes the profile photo on its own path. onCreate
 * fills the fields from the local user and the photo cache, starts a background fetch, and only
 * then attaches the text watcher. From then on every keystroke sets edited and copies all three
 * trimmed fields into the m-fields. The fetch callback overwrites the fields only while edited is
 * false, so text typed before the fetch returns is kept. save() writes the m-fields to the
 * ParseUser and closes the screen once the save succeeds. A "PROFILE_PHOTO_UPDATED" broadcast
 * redraws the photo from the shared cache.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Edit form for name and email. Each field is enabled according to SybevexUser permissions. The text
 * watcher mirrors trimmed values into the m-fields, which save() writes. A photo change uploads at
 * once, independent of the Save button.
 */
public class AccountEdit extends SybevexActivity implements TextWatcher {

    /**
     * The profile photo view of this instance. Callbacks of this instance draw into it.
     */
    private CircleImageView img;

    private ProgressBar imgProgress;
    private TextView firstName;
    private TextView lastName;
    private TextView email;

    /**
     * Values that save() writes. They are set from the local user in onCreate, from the fetch in
     * updateUser, and from the fields on each text change.
     */
    private String mFirstName;
    private String mLastName;
    private String mEmail;

    /**
     * Set true by onTextChanged and read by the fetch callback, which skips filling the fields
     * once it is true.
     */
    private boolean edited;

    /**
     * Redraws the photo from the cache when any screen announces a saved profile photo, including
     * this one after its own upload.
     */
    private BroadcastReceiver updateProfilePhoto = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateProfilePicFromCache();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This follows the account screen's flow. The 400x400 crop is saved on the user, cached on
        // success and broadcast, whatever the state of the name and email fields.
        if (requestCode == 1950) {
            if (resultCode != RESULT_OK) {
                return;
            }

            Uri uri = Uri.parse(data.getStringExtra("result"));

            if (uri != null) {
                Glide
                        .with(this)
                        .asBitmap()
                        .load(uri)
                        .centerCrop()
                        .into(new CustomTarget<Bitmap>(400, 400) {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                showProgressDialog(s(R.string.saving));

                                // The copy gives the cache its own immutable bitmap. ARGB_8888 is
                                // used when the source config is null.
                                final Bitmap cachedPhoto = resource.copy(resource.getConfig() != null ? resource.getConfig() : Bitmap.Config.ARGB_8888, false);
                                SybevexActivityShared.setUserImage(ParseUser.getCurrentUser(), resource);

                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {

                                        if (e == null) {
                                            Log.d(TAG, "SAVED IMAGE");

                                            // Written only on a successful save. The
                                            // "PROFILE_PHOTO_UPDATED" broadcast that follows makes
                                            // this screen read this entry back.
                                            Sybevex.authorPhotoCache.put(ParseUser.getCurrentUser().getObjectId(), cachedPhoto);

                                            Notify.notify(AccountEdit.this, "PROFILE_PHOTO_UPDATED");

                                            // UPDATE PAGE
                                            Notify.notify(AccountEdit.this, "ACCOUNT_UPDATE_USER");

                                            // UPDATE HOME PAGE (GLOBALLY)
                                            Notify.notify(AccountEdit.this, "HOME_RELOAD");
                                            Notify.notify(AccountEdit.this, "HASHTAGS_RELOAD");
                                        } else {
                                            Log.e(TAG, e.toString());
                                        }

                                        // Closes the dialog on both outcomes of the save.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_edit);

        Button btnEditImg = (Button) findViewById(R.id.account_img_edit);
        btnEditImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptureActivity.showDialog(AccountEdit.this, 1950, true);
            }
        });

        img = (CircleImageView) findViewById(R.id.account_img);
        imgProgress = (ProgressBar) findViewById(R.id.account_img_progress);

        firstName = (EditText) findViewById(R.id.account_firstname);
        // Disabled fields still show their values, and save() still writes whatever their m-fields
        // hold.
        firstName.setEnabled(SybevexUser.canChangeName());

        lastName = (EditText) findViewById(R.id.account_lastname);
        lastName.setEnabled(SybevexUser.canChangeName());

        email = (EditText) findViewById(R.id.account_email);
        email.setEnabled(SybevexUser.canChangeEmail());

        firstName.clearFocus();
        lastName.clearFocus();
        email.clearFocus();

        // SETUP USER
        try {
            // As on the account screen, a missing name field or a missing current user throws
            // here. The fields then keep their layout text until the fetch fills them.
            mFirstName = Objects.requireNonNull(ParseUser.getCurrentUser().get("firstName")).toString();
            mLastName = Objects.requireNonNull(ParseUser.getCurrentUser().get("lastName")).toString();
            mEmail = ParseUser.getCurrentUser().getEmail();

            firstName.setText(mFirstName);
            lastName.setText(mLastName);
            email.setText(mEmail);

            // SETUP PROFILE PHOTO
            Bitmap photo = Sybevex.authorPhotoCache.get(ParseUser.getCurrentUser().getObjectId());
            if (photo != null) {
                img.setImageBitmap(photo);
            }
        } catch (Exception ex) {
            Log.e("AccountActivity", ex.toString());
        }

        // Wires the close and save buttons. It must run after setContentView so the toolbar views
        // exist.
        initiateToolbar();

        // The fetch is started before the watcher is attached, so the setText calls above do not
        // mark the form as edited.
        updateUser();

        // Attached last, so only text changes after initial setup reach onTextChanged.
        firstName.addTextChangedListener(this);
        lastName.addTextChangedListener(this);
        email.addTextChangedListener(this);

        // Unregistered in onDestroy, so broadcasts only reach a live instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateProfilePhoto, new IntentFilter("PROFILE_PHOTO_UPDATED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateProfilePhoto);
    }

    /**
     * A cache miss gives null, and setImageBitmap(null) clears the photo view.
     */
    private void updateProfilePicFromCache() {
        Bitmap photo = Sybevex.authorPhotoCache.get(ParseUser.getCurrentUser().getObjectId());
        img.setImageBitmap(photo);
    }

    private void initiateToolbar() {
        ImageButton closeButton = (ImageButton) findViewById(R.id.toolbar_left);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the photo spinner before leaving or saving, even if a thumbnail download
                // is still running.
                imgProgress.setVisibility(View.INVISIBLE);
                onBackPressed();
            }
        });

        Button saveButton = (Button) findViewById(R.id.toolbar_right);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgProgress.setVisibility(View.INVISIBLE);
                save();
            }
        });
    }

    /**
     * The thumbnail is loaded whether or not the user has edited. Only the text fields are guarded
     * by edited.
     */
    public void updateUser() {
        try {
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    if (e == null && object != null) {
                        // SET DATA FIELDS
                        if (!edited) {
                            mFirstName = object.getString("firstName");
                            mLastName = object.getString("lastName");
                            mEmail = object.getUsername();

                            firstName.setText(mFirstName);
                            lastName.setText(mLastName);
                            email.setText(mEmail);
                            // Once the watcher is attached, the three setText calls above fire
                            // onTextChanged, which sets edited to true. This resets it so a later
                            // fetch can still fill the fields.
                            edited = false;
                        }

                        if (object.getParseFile("thumbnailProfilePicture") != null) {
                            imgProgress.setVisibility(View.VISIBLE);
                            Objects.requireNonNull(object.getParseFile("thumbnailProfilePicture")).getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {

                                    if (data != null) {
                                        img.setImageBitmap(ImgUtils.bytesToBitmap(data));
                                    } else if (e != null) {
                                        Log.e(TAG, e.toString());
                                    }

                                    imgProgress.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    } else {
                        // Reached when the fetch fails or returns no user. The fields keep their
                        // current values.
                        Log.d("Sybevex", "Photo null");
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the m-fields, not the views. The username and the email both get mEmail, and "name"
     * joins the two name parts with one space: "Ann" and "Lee" give "Ann Lee". No checks are made
     * here, so empty strings are sent as they are.
     */
    private void save() {
        ParseUser user = ParseUser.getCurrentUser();

        user.put("firstName", mFirstName);
        user.put("lastName", mLastName);
        user.setUsername(mEmail);
        user.setEmail(mEmail);

        user.put("name", mFirstName + " " + mLastName);

        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Tells the account screen to re-fetch and show the saved values.
                    Notify.notify(AccountEdit.this, "ACCOUNT_UPDATE_USER");

                    Toast.makeText(AccountEdit.this.getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
                    // The screen closes only on success. After an error it stays open with the
                    // typed values, so Save can be pressed again.
                    AccountEdit.this.finish();
                } else {
                    Toast.makeText(AccountEdit.this.getActivity(), "Error!", Toast.LENGTH_SHORT).show();

                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        edited = true;
        try {
            mFirstName = firstName.getText().toString().trim();
            mLastName = lastName.getText().toString().trim();
            mEmail = email.getText().toString().trim();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
