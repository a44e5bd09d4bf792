/*
 * Shows and edits the settings of one group (a Hashtag), which the caller must place in the static
 * hashtag field before starting this screen. onCreate shows or hides each settings row according
 * to the SybevexUser permission checks and wires the switches, each of which writes one field on
 * the hashtag and saves it in the background. The remaining actions are ownership transfer through
 * HashtagChangeGroupOwnerDialogFragment calling back into onItemClick, deletion, leaving, muting
 * pushes, renaming, and replacing the cover photo via a CaptureActivity result. On success, delete
 * returns result code 2 and leave returns 3.
 */
package com.sybevex.android.ui.hashtags;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import bolts.Continuation;
import bolts.Task;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;
import com.sybevex.android.Sybevex;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.ImgUtils;
import com.sybevex.android.extra.model.Activities;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.network.Fetch;
import com.sybevex.android.network.GetImage;
import com.sybevex.android.network.Push;
import com.sybevex.android.network.Send;
import com.sybevex.android.ui.camera.CaptureActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/*
 * Displays settings for a hashtag/group.
 * Allows admin of the hashtag to change admin only settings,
 * edit hashtag name and description, make new admin or
 * delete the group.
 * All users should be able to toggle push
 * notifications.
 */

public class HashtagSettingsActivity extends SybevexActivity implements
        CompoundButton.OnCheckedChangeListener,
        HashtagChangeGroupOwnerDialogFragment.ItemClickListener {

    /**
     * Tag used for every log call in this class except the one in setGroupImage.
     */
    private final String TAG = HashtagSettingsActivity.class.getSimpleName();

    /**
     * Static, so it is shared by all instances and read by every callback below; onCreate closes
     * the screen when it is still null.
     */
    public static Hashtag hashtag;
    /**
     * Filled by deleteHashtag with every photo of the group, and then handed to
     * SybevexActivity.deleteHashtag.
     */
    public static List<Photo> photos;
    /**
     * Users who muted push notifications for this group. It is loaded in onCreate, edited by
     * onCheckedChanged, and reloaded from the hashtag after each successful save.
     */
    public static List<ParseUser> mutedNotifications;
    public List<Activities> activities = new ArrayList<>();
    private Switch notificationSwitch;
    /**
     * Kept so that onItemClick can dismiss the dialog once the new owner is saved; it is only
     * assigned in showChangeGroupOwnerDialog.
     */
    private HashtagChangeGroupOwnerDialogFragment changeGroupOwnerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hashtag_settings);

        // Everything below dereferences hashtag, so without one the screen closes before any view
        // is wired.
        if (hashtag == null) {
            finish();
            return;
        }

        ImageButton backButton = findViewById(R.id.hashtag_settings_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Hashtag cover photo views
        refreshGroupPhoto();

        // The delete and leave rows start hidden and are only shown when one of the permission
        // checks below grants that action.
        final ConstraintLayout deleteHashtagHolder = findViewById(R.id.hashtag_delete_hashtag_holder);
        deleteHashtagHolder.setVisibility(View.GONE);

        final ConstraintLayout leaveHashtagHolder = findViewById(R.id.hashtag_leave_hashtag_holder);
        leaveHashtagHolder.setVisibility(View.GONE);

        // Held as Object and cast back to ParseUser at each use.
        final Object currentUser = ParseUser.getCurrentUser();

        /*
         * The group owner can leave when there is > 1 group member
         * and can delete the group.
         * Other members can only leave.
         */
        if (hashtag.isOwner((ParseUser) currentUser)) {
            // If an admin, and more than one member, they can leave
            if ((hashtag.members().size() > 1) && SybevexUser.canLeaveGroup(hashtag)) {
                // The owner may leave only when members().size() > 1 and canLeaveGroup agrees. For
                // example, a group whose only member is the owner gives a size of 1, so at most
                // the delete row appears.
                leaveHashtagHolder.setVisibility(View.VISIBLE);
                leaveHashtagHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLeaveHashtagDialog();
                    }
                });

            }

            // If an admin, they can delete this hashtag
            if (SybevexUser.canDeleteGroup(hashtag)) {
                // Deleting is offered only on the owner branch, and only if canDeleteGroup also
                // passes.
                deleteHashtagHolder.setVisibility(View.VISIBLE);
                deleteHashtagHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteHashtag();
                    }
                });
            }
        } else if (SybevexUser.canLeaveGroup(hashtag)) {
            // If not an admin but they can leave, show leave button
            leaveHashtagHolder.setVisibility(View.VISIBLE);
            leaveHashtagHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLeaveHashtagDialog();
                }
            });
        }

        //Only show the change photo option if the user may change the group photo
        ConstraintLayout hashtagChangePhotoHolder = findViewById(R.id.hashtag_change_photo_holder);
        // Each row below follows the same pattern: visible when its SybevexUser check passes for
        // this group and user, gone otherwise.
        if (SybevexUser.canChangeGroupPhoto(hashtag, (ParseUser) currentUser)) {
            hashtagChangePhotoHolder.setVisibility(View.VISIBLE);
        } else {
            hashtagChangePhotoHolder.setVisibility(View.GONE);
        }

        //Only show the group access control options if the user may change them
        ConstraintLayout hashtagAdminOnlyAddMemberHolder = findViewById(R.id.hashtag_admin_only_add_member_holder);
        ConstraintLayout hashtagAdminOnlyPostHolder = findViewById(R.id.hashtag_admin_only_post_holder);
        ConstraintLayout hashtagAdminOnlyCommentHolder = findViewById(R.id.hashtag_admin_only_comment_holder);

        // The three access-control rows share a single permission check, so they always appear or
        // hide together.
        if (SybevexUser.canChangeGroupAccessControl(hashtag, (ParseUser) currentUser)) {
            hashtagAdminOnlyAddMemberHolder.setVisibility(View.VISIBLE);
            hashtagAdminOnlyPostHolder.setVisibility(View.VISIBLE);
            hashtagAdminOnlyCommentHolder.setVisibility(View.VISIBLE);
        } else {
            hashtagAdminOnlyAddMemberHolder.setVisibility(View.GONE);
            hashtagAdminOnlyAddMemberHolder.setVisibility(View.GONE);
            hashtagAdminOnlyPostHolder.setVisibility(View.GONE);
            hashtagAdminOnlyCommentHolder.setVisibility(View.GONE);
        }

        //Only show the edit name option if the user may change the hashtag name
        ConstraintLayout hashtagNameHolder = findViewById(R.id.hashtag_edit_name_holder);
        if (SybevexUser.canChangeGroupName(hashtag, (ParseUser) currentUser)) {
            hashtagNameHolder.setVisibility(View.VISIBLE);
        } else {
            hashtagNameHolder.setVisibility(View.GONE);
        }

        //Only show the edit description option if the user may change the hashtag description
        ConstraintLayout hashtagDescriptionHolder = findViewById(R.id.hashtag_edit_description_holder);
        if (SybevexUser.canChangeGroupDescription(hashtag, (ParseUser) currentUser)) {
            hashtagDescriptionHolder.setVisibility(View.VISIBLE);
        } else {
            hashtagDescriptionHolder.setVisibility(View.GONE);
        }

        //Only show the change owner option if the user may change the group owner
        ConstraintLayout hashtagChangeGroupOwnerHolder = findViewById(R.id.hashtag_change_group_owner_holder);
        if (SybevexUser.canChangeGroupOwner(hashtag, (ParseUser) currentUser)) {
            hashtagChangeGroupOwnerHolder.setVisibility(View.VISIBLE);
        } else {
            hashtagChangeGroupOwnerHolder.setVisibility(View.GONE);
        }

        // The switch keeps its layout default unless the current user's object id is found in the
        // muted list, in which case it is set unchecked.
        notificationSwitch = findViewById(R.id.hashtag_notifications);
        mutedNotifications = hashtag.mutedPushNotifications();
        if (mutedNotifications != null){
            for (int i = 0; i < mutedNotifications.size(); i++){
                // A failure on one entry, such as a null object id making equals throw, is logged
                // and the loop goes on to the next user.
                try {
                    String parseObjectId = mutedNotifications.get(i).getObjectId();
                    if (parseObjectId.equals(((ParseUser) currentUser).getObjectId())){
                        notificationSwitch.setChecked(false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        // The listener is attached only after the initial setChecked, so restoring the saved state
        // does not fire onCheckedChanged or trigger a save.
        notificationSwitch.setOnCheckedChangeListener(this);

        Switch adminInviteOnly = findViewById(R.id.hashtag_admin_only_add_member);
        // A null Boolean means the field is unset, and the switch then keeps its layout default;
        // the same holds for the post and comment switches below.
        Boolean isAdminInviteOnly = hashtag.adminInviteOnly();
        if (isAdminInviteOnly != null)
            adminInviteOnly.setChecked(isAdminInviteOnly);
        adminInviteOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes its field and saves at once without a callback, so the switch
                // position is not tied to whether the save succeeds.
                hashtag.put("adminInviteOnly", isChecked);
                hashtag.saveInBackground();
            }
        });
        Switch adminPostOnly = findViewById(R.id.hashtag_admin_only_post);
        Boolean isAdminPostOnly = hashtag.adminPostOnly();
        if (isAdminPostOnly != null)
            adminPostOnly.setChecked(isAdminPostOnly);
        adminPostOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hashtag.put("adminPostOnly", isChecked);
                hashtag.saveInBackground();
            }
        });
        Switch adminCommentOnly = findViewById(R.id.hashtag_admin_only_comment);
        Boolean isAdminCommentOnly = hashtag.adminCommentOnly();
        if (isAdminCommentOnly != null)
            adminCommentOnly.setChecked(isAdminCommentOnly);
        adminCommentOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hashtag.put("adminCommentOnly", isChecked);
                hashtag.saveInBackground();
            }
        });
    }

    //Makes the chosen user the group owner,
    //the old owner stays in the group as a shared member
    @Override
    public void onItemClick(ParseUser parseUser) {
        // Called by the owner-change dialog with the chosen member; the current user is the
        // outgoing owner.
        ParseUser newAdmin = parseUser;
        ParseUser oldAdmin = ParseUser.getCurrentUser();

        // A missing sharedWith list is replaced by an empty one so that the old owner can be
        // added.
        List<ParseUser> sharedWith = hashtag.sharedWith();
        if (sharedWith == null)
            sharedWith = new ArrayList<>();
        // The containsUser check keeps the old owner from being added twice when they are already
        // listed.
        if (!Sybevex.containsUser(sharedWith, oldAdmin)) {
            sharedWith.add(oldAdmin);
        }
        // The new owner leaves sharedWith because ownership is held in createdBy instead.
        if (Sybevex.containsUser(sharedWith, newAdmin)) {
            sharedWith.remove(newAdmin);
        }
        hashtag.put("sharedWith", sharedWith);

        hashtag.put("createdBy", newAdmin);
        List<ParseUser> admins = hashtag.admins();
        if (admins == null)
            admins = new ArrayList<>();
        // The loop walks backwards so that removing index i does not shift entries not yet
        // visited. For example, with admins [A, B, A] and A as the new owner, index 2 is removed
        // and then index 0, leaving [B].
        for (int i = admins.size() - 1; i >= 0; i--) {
            if (admins.get(i).getObjectId().equals(newAdmin.getObjectId())) {
                admins.remove(i);
            }
        }
        hashtag.put("admins", admins);
        // On success the dialog is dismissed and the screen closes. On failure both stay open and
        // a toast is shown.
        hashtag.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    changeGroupOwnerFragment.dismiss();
                    finish();
                } else {
                    Toast.makeText(getActivity(), R.string.change_group_owner_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void editDescription(View view) {
        // Hands the group over the same way this screen receives it: through a static field set
        // before the start.
        HashtagDescriptionActivity.hashtag = hashtag;
        startActivity(new Intent(HashtagSettingsActivity.this, HashtagDescriptionActivity.class));
    }

    /*
     * Choose a new admin from users shared to the group
     */
    public void showChangeGroupOwnerDialog(View v) {
        // The candidates offered are the users in sharedWith; the chosen one comes back through
        // onItemClick.
        changeGroupOwnerFragment = HashtagChangeGroupOwnerDialogFragment.newInstance(hashtag.sharedWith());
        changeGroupOwnerFragment.show(getSupportFragmentManager(), "HashtagChangeGroupOwnerDialogFragment");

    }

    /**
     * Asks for confirmation first; only the positive button starts the fetch-then-delete chain.
     */
    public void deleteHashtag() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(R.string.hashtag_delete_hashtag);
        builder.setMessage(R.string.hashtag_delete_really);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.hashtag_delete_hashtag, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The progress dialog stays up until the delete task finishes or the photo fetch
                // fails.
                showProgressDialog(s(R.string.deleting));

                // Every photo in the group is fetched first, because SybevexActivity.deleteHashtag
                // takes that list.
                Fetch.allPhotosInHashtag(hashtag, new FindCallback<Photo>() {
                    @Override
                    public void done(List<Photo> objects, ParseException e) {
                        if (e == null){
                            photos = objects;
                             // The continuation runs on Task.UI_THREAD_EXECUTOR, so dismissing,
                             // finishing and toasting all happen on the main thread.
                             SybevexActivity.deleteHashtag(hashtag, photos).continueWith(new Continuation<Void, Void>() {
                                 @Override
                                 public Void then(Task<Void> task) throws Exception {
                                     // This log line runs whether or not the task failed; the
                                     // error check comes after it.
                                     Log.d(TAG, "=============== Removed hashtag: " + hashtag.name());
                                     dismissDialog();
                                     if (task.getError() == null) {
                                         setResult(2);
                                         finish();
                                     } else {
                                         showToast(s(R.string.error_unknown));
                                     }
                                     return null;
                                 }
                            }, Task.UI_THREAD_EXECUTOR);
                        } else {
                            // If the photo fetch fails, nothing is deleted: the dialog closes, the
                            // error is logged, and the screen stays open.
                            dismissDialog();
                            Log.e(TAG, e.toString());
                        }
                    }
                });
            }
        });
        builder.show();
    }

    /**
     * Confirmation step in front of leaveHashtag; cancelling does nothing.
     */
    private void showLeaveHashtagDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(getString(R.string.hashtag_leave_hashtag));
        builder.setMessage(getString(R.string.hashtag_leave_really));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.hashtag_leave), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                leaveHashtag();
            }
        });
        builder.show();
    }

    /**
     * Starts two background saves when the leaving user is the owner: the first removes them from
     * sharedWith, the second hands createdBy to another member.
     */
    private void leaveHashtag() {
        // Check if current user is admin
        boolean isAdmin = hashtag.createdBy().getObjectId().equals(ParseUser.getCurrentUser().getObjectId());
        // Check if current user is in hashtag sharedWith list
        ParseUser userInHashtag = null;
        // Finds the current user's own entry in sharedWith by object id, since that entry is what
        // gets removed. If no entry matches, userInHashtag stays null.
        for (ParseUser user : hashtag.sharedWith()) {
            if (user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                userInHashtag = user;
                break;
            }
        }
        showProgressDialog(s(R.string.loading));

        /*
         * Remove the user in sharedWith so they can't see any objects on the server
         * regarding this hashtag
         */
        hashtag.sharedWith().remove(userInHashtag);
        // Besides editing the local list, this queues a removeAll operation for sharedWith that is
        // applied when the hashtag is saved.
        hashtag.removeAll("sharedWith", Collections.singletonList(userInHashtag));
        // After a successful save, the push and the leave activity are sent in parallel, and
        // neither is awaited before the screen reacts.
        hashtag.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    //Send push notification
                    Push.leaveHashtag(getBaseContext(), hashtag, new SendCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.d(TAG, "Leaving hashtag push sent!");
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                    //Send leaving hashtag activity
                    Send.leaveHashtag(HashtagSettingsActivity.this, hashtag, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.d(TAG, "Leaving hashtag activity sent!");
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Only a non-owner finishes here with result code 3. An owner's screen is
                    // closed by the handoff save further down.
                    if (!isAdmin) {
                        //User successfully left hashtag, return to feed
                        setResult(3);
                        finish();
                        dismissDialog();
                    }
                } else {
                    Log.e(TAG, e.toString());
                    dismissDialog();
                }
            }
        });

        // This runs as soon as the first save has been started, not after it completes.
        if (isAdmin) {
            // Get the last user in the list to make them admin
            ParseUser lastUserInHashtag = null;
            // The loop keeps overwriting, so it ends with the final element; for example, [A, C]
            // makes C the new owner.
            for (ParseUser user : hashtag.sharedWith()) {
                lastUserInHashtag = user;
            }

            // With an empty sharedWith list, no new owner is set and the second save is skipped.
            if (lastUserInHashtag != null) {
                final ParseUser finalLastUserInHashtag = lastUserInHashtag;

                // The new owner moves from sharedWith into createdBy, the same split onItemClick
                // keeps.
                hashtag.put("createdBy", lastUserInHashtag);
                try {
                    hashtag.sharedWith().remove(finalLastUserInHashtag);
                    hashtag.removeAll("sharedWith", Collections.singletonList(finalLastUserInHashtag));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On success this returns result code 3 and closes, then records the new-admin
                // activity. The push to the new owner is sent only if that activity saved.
                hashtag.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        dismissDialog();

                        if (e == null) {

                            setResult(3);
                            finish();

                            //Send activity to last user in hashtag that they are now group admin,
                            //then send them a push
                            Send.newAdmin(hashtag, finalLastUserInHashtag, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        Push.becomeAdmin(HashtagSettingsActivity.this, finalLastUserInHashtag, hashtag, new SendCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    Log.d(TAG, "New admin push sent!");
                                                } else {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            Log.e(TAG, e.toString());
                        }
                    }
                });
            }
        }
    }

    /*
     * Mute push notifications if the Switch is OFF
     * Add or remove user by ID from list
     * Save hashtag in background with updated list
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
        // Called when the notification switch changes; isOn false means the current user wants the
        // group muted.
        if (mutedNotifications == null)
            mutedNotifications = new ArrayList<>();
        notificationSwitch.setChecked((isOn));

        boolean inList = false;

        // Matches the current user by object id. inList records whether they were already muted,
        // and turning the switch on drops their entry.
        for (int i = 0; i < mutedNotifications.size(); i++) {

            final ParseUser user = mutedNotifications.get(i);

            if (user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                inList = true;

                Log.d(TAG, "BEFORE: PARSEUSER IS IN THE LIST OF USERS");
                if (isOn) {
                    mutedNotifications.remove(user);
                }
            }
        }

        // Turning the switch off adds the current user only when absent, so the list never gains a
        // duplicate. For example, muted [X] becomes [X, U] for user U, and switching back on
        // returns it to [X].
        if (!isOn) {
            if (!inList) {
                mutedNotifications.add(ParseUser.getCurrentUser());
            }
        }

        // The whole edited list replaces the stored field in a single save.
        hashtag.put("mutedPushNotifications", mutedNotifications);
        hashtag.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // After a successful save, the local list is refreshed from the hashtag so
                    // that later toggles start from the saved state.
                    mutedNotifications = hashtag.mutedPushNotifications();
                } else {
                    //Error saving updated hashtag to server
                    //Reset notification status to last update
                    notificationSwitch.setOnCheckedChangeListener(null);
                    // The listener is detached around this revert so that restoring the previous
                    // position does not call onCheckedChanged and save again.
                    notificationSwitch.setChecked(!isOn);
                    notificationSwitch.setOnCheckedChangeListener(HashtagSettingsActivity.this);
                }
            }
        });
    }

    /**
     * Opens a text dialog prefilled with the current name; Save writes the text and saves, and
     * Cancel closes the dialog without changes.
     */
    public void editName(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_name);

        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setView(input);
        input.setText(hashtag.name());
        // Set up the buttons
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is stored exactly as entered, so an empty field saves an empty name.
                hashtag.put("name", input.getText().toString());
                hashtag.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Toast.makeText(HashtagSettingsActivity.this, "Name changed", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e(TAG, e.toString());
                            Toast.makeText(HashtagSettingsActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void changeGroupPhoto(View view) {
        // Request code 1951 is the value onActivityResult checks to route the picked image into
        // setGroupImage.
        CaptureActivity.showDialog(this, 1951, true);
    }

    /**
     * Uploads the image as a new Photo and makes it the group cover; a null bitmap or null hashtag
     * returns before any dialog is shown.
     */
    private void setGroupImage(Hashtag hashtag, Bitmap newBitmap) {
        Log.d("HashtagSettings", "setGroupImage");
        if (newBitmap == null || hashtag == null) {
            return;
        }

        showProgressDialog(s(R.string.saving));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // **** First uploading the actual picture
        Bitmap bitmap = ImgUtils.getResizedBitmap(newBitmap, 800, 800);
        // The full-size copy goes through getResizedBitmap with 800 by 800 and is compressed at
        // the low JPEG quality; the thumbnail below uses 200 by 200 and the medium quality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, ImgUtils.JPEG_LOW_QUALITY, bos);
        byte[] scaledData = bos.toByteArray();
        // Each file gets a random UUID name, so the two uploads and any earlier covers get
        // different names.
        String filename = "sybevex-" + UUID.randomUUID().toString() + ".jpg";
        final ParseFile imageFile = new ParseFile(filename, scaledData);

        // **** Then upload thumbnail
        bos = new ByteArrayOutputStream();
        // A fresh stream was created just before this line, so the thumbnail bytes do not follow
        // on from the full image's bytes.
        Bitmap thumbnail = ImgUtils.getResizedBitmap(newBitmap, 200, 200);
        thumbnail.compress(Bitmap.CompressFormat.JPEG, ImgUtils.JPEG_MEDIUM_QUALITY, bos);
        byte[] thumbnailData = bos.toByteArray();
        filename = "sybevex-" + UUID.randomUUID().toString() + ".jpg";

        final ParseFile thumbnailFile = new ParseFile(filename, thumbnailData);


        final Photo newPhoto = new Photo();
        newPhoto.put("imageFile", imageFile);
        newPhoto.put("thumbnailFile", thumbnailFile);
        // The Photo, with both files, is saved first. The hashtag's cover is pointed at it only
        // after that save succeeds, and the photo row is refreshed only after the hashtag saves
        // too. Any failure just closes the progress dialog.
        newPhoto.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // This writes to the static field rather than to the method's hashtag
                    // parameter.
                    HashtagSettingsActivity.hashtag.put("cover", newPhoto);
                    HashtagSettingsActivity.hashtag.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                dismissDialog();

                                refreshGroupPhoto();
                            } else {
                                //Failed saving hashtag to server
                                dismissDialog();
                            }
                        }
                    });
                } else {
                    //Failed to save new photo object to server
                    dismissDialog();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request 1951 are handled; the "result" extra carries the picked image
        // as a URI string.
        if (requestCode == 1951) {
            if (resultCode == RESULT_OK) {
                String url = data.getStringExtra("result");
                Uri imageUrl = Uri.parse(url);

                // Glide decodes the image into a center-cropped bitmap and hands it to
                // setGroupImage. onLoadCleared is empty because no view keeps a reference to the
                // bitmap.
                Glide.with(this)
                        .asBitmap()
                        .load(imageUrl)
                        .centerCrop()
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                setGroupImage(hashtag, resource);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }
                        });
            }
        }
    }

    /**
     * Fetches the cover Photo if it is not loaded yet and shows its thumbnail in the circular
     * view. Without a cover, the view is left as it is.
     */
    private void refreshGroupPhoto() {
        final CircleImageView groupImageView = findViewById(R.id.group_photo_image_view);

        if (hashtag != null && hashtag.cover() != null) {
            hashtag.cover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                @Override
                public void done(Photo object, ParseException e) {
                    if (e == null && object != null) {
                        GetImage.setImage(HashtagSettingsActivity.this, object.thumbnailFile(), groupImageView);
                    }
                }
            });
        }
    }

}
