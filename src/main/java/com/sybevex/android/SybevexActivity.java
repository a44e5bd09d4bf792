/*
 * Base activity for the app's screens: it locks portrait orientation, restores the locale on each
 * resume, and offers helpers for dialogs, toasts, the keyboard and navigation that resets the task
 * stack. It also runs Parse-backed account and group operations as Bolts tasks. After login,
 * loginWorked reads one pending invite from the shared preferences file and hands it to
 * acceptBackendInvite, joinHashtag or acceptPhotoInvite. logOut unlinks the installation and
 * clears caches, preferences and in-memory stores before the Parse logout. onActivityResult turns
 * results from photo edits, new groups, comments and uploads into Notify messages that ask other
 * screens to reload. Most chains use onSuccess or onSuccessTask, so a failure skips the later
 * steps and shows up in the returned task.
 */
package com.sybevex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SendCallback;
import com.sybevex.android.common.LocaleGuard;
import com.sybevex.android.extra.Collection;
import com.sybevex.android.extra.KeyValue;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.extra.model.Update;
import com.sybevex.android.network.Queries;
import com.sybevex.android.network.jsonapi.backend.BackendInvite;
import com.sybevex.android.network.jsonapi.backend.CallbackObject;
import com.sybevex.android.network.jsonapi.models.invite.Invite;
import com.sybevex.android.ui.camera.LibraryActivity;
import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.hashtags.HashtagCreateActivity;
import com.sybevex.android.ui.login.RegisterPhotoActivity;
import com.sybevex.android.ui.login.UpdateActivity;
import com.sybevex.android.ui.login.WelcomeActivity;
import com.sybevex.android.ui.photo.PhotoProvider;
import com.sybevex.android.viewmodels.UserViewModel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SybevexActivity extends AppCompatActivity implements SybevexBase {

    public static String TAG = "Sybevex";

    /**
     * Request codes for permission prompts. They are declared here for subclasses; this class does
     * not check them.
     */
    public static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA_IMAGE = 3;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA_VIDEO = 4;

    /**
     * One static guard shared by every instance, so a locale saved by any screen is put back by
     * whichever screen resumes next.
     */
    private static LocaleGuard localeGuard = new LocaleGuard();

    private Uri photoURI;

    /**
     * Click listener that can be attached to any view to close this activity, like close(View) but
     * usable where a listener object is needed.
     */
    public View.OnClickListener finisher = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every subclass inherits portrait-only orientation unless it requests another one after
        // calling super.onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a locale change made elsewhere is reapplied to this activity's
        // resources before it is shown again.
        localeGuard.restore(getResources());
    }

    /**
     * Unlinks the user from the device installation first, so this device should no longer be tied
     * to the account once the save succeeds.
     */
    public Task<Void> logOut() {
        ParseInstallation.getCurrentInstallation().remove("user");
        // continueWithTask, not onSuccessTask: local cleanup and the Parse logout run even if
        // saving the installation fails, and the returned task carries only the outcome of logOut.
        return ParseInstallation.getCurrentInstallation().saveInBackground().continueWithTask(
            new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) {
                    // Clear local networking cache
                    Queries.clearCache();
                    // Remove local data
                    SybevexActivity.getPreferences(SybevexActivity.this).edit().clear().apply();
                    // The in-memory stores are reset field by field, including the paging URL and
                    // the unread count, so the next user does not see cached groups, schedules or
                    // notifications.
                    PhotoProvider.Companion.clear();
                    com.sybevex.android.extra.DataStore.hashtags.clear();
                    com.sybevex.android.extra.DataStore.scheduleChildren.clear();
                    com.sybevex.android.extra.DataStore.departments.clear();
                    com.sybevex.android.extra.DataStore.weekChildDates.clear();
                    com.sybevex.android.extra.DataStore.notifications.clear();
                    com.sybevex.android.extra.DataStore.notificationsNextURL = null;
                    com.sybevex.android.extra.DataStore.unreadNotifications = 0;
                    // Clear singletons
                    SybevexUser.clear();
                    // Log out on Parse
                    return ParseUser.logOutInBackground();
                }
            }
        );
    }


    // SHOW AND STOP LOADING
    public ProgressDialog dialog;

    /**
     * Each call builds a new non-cancelable dialog and overwrites the field, so only the most
     * recently shown dialog can later be closed by dismissDialog. The work is posted to the UI
     * thread, so this can be called from background callbacks.
     */
    public void showProgressDialog (final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new ProgressDialog(SybevexActivity.this, R.style.Base_Theme_AppCompat_Light_Dialog);
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * Closes the dialog stored by the latest showProgressDialog call, on the UI thread.
     */
    public void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    public void close(@SuppressWarnings("unused") View view) {
        finish();
    }

    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SybevexActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Single private preferences file shared by all screens. loginWorked reads pending invite keys
     * from it and logOut wipes it completely.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Null or empty input returns false before the Android email pattern is applied.
     */
    public boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * A password needs at least 6 characters: "abcde" (length 5) fails and "abcdef" (length 6)
     * passes.
     */
    public boolean isValidPassword(String target) {
        return target.length() > 5;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's visibility, so calling this while the keyboard is
        // already open can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    public int c(int idColor) {
        return getResources().getColor(idColor);
    }

    protected String s(int idString) {
        return getString(idString);
    }

    /**
     * Five sixths of the screen width in pixels. The division happens before the multiplication,
     * so the remainder is dropped: 1080 gives 180*5 = 900, and 1085 also gives 900.
     */
    public static int calculateStoryPhotoWidth(@NonNull Context ctx) {
        int width = ctx.getResources().getDisplayMetrics().widthPixels;
        int photoWidth = (width / 6) * 5;
        return photoWidth;
    }

    /**
     * Static variant for callers that hold only a Context. It returns null instead of throwing
     * when the context is null, for example after a fragment is detached.
     */
    public static String s(Context ctx, int idString){
        if (ctx==null){
            return null;
        } else {
            return ctx.getString(idString);
        }
    }

    /**
     * A random number from 0 to 99 is appended to the date pattern. Digits are not pattern
     * letters, so they are printed as literal text after the time, which makes name clashes within
     * the same second less likely.
     */
    public static File createTempImageFile(Context ctx, String path) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss" + new Random().nextInt(100)).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The folder lives in the app's external cache directory and is created on first use. The
        // result of mkdirs is ignored.
        File storageDir = new File(ctx.getExternalCacheDir().getPath() + "/Sybevex/");
        if (!storageDir.exists()){
            //noinspection ResultOfMethodCallIgnored
            storageDir.mkdirs();
        }
        // The path argument is used as the file name suffix (for example an extension), not as a
        // directory. createTempFile adds its own unique characters between the prefix and the
        // suffix.
        return File.createTempFile(imageFileName, path, storageDir);
    }

    /**
     * Finishes a successful login. The returned task completes once the pending invite, if any,
     * has been handled. Invite results are discarded, so callers only see success or failure.
     */
    public Task<Void> loginWorked(ParseUser currentUser) {
        // Clearing the query cache is best effort; a failure here is logged and does not stop the
        // login.
        try {
            Queries.clearCache();
        } catch (Exception e){
            e.printStackTrace();
        }
        // The ACL makes the user object owner-writable and publicly readable. It is only set on
        // the object here and is stored with the user's next save.
        ParseACL acl = new ParseACL(currentUser);
        acl.setPublicReadAccess(true);
        currentUser.setACL(acl);

        final String inviteHashtag          = getPreferences(getActivity()).getString("inviteHashtag", "");
        // This key defaults to null rather than "", which joinHashtag reads as "no Invite object
        // to delete".
        final String inviteHashtagInviteId  = getPreferences(getActivity()).getString("inviteHashtagInviteId", null);
        final String invitePhotoId          = getPreferences(getActivity()).getString("invitePhotoId", "");
        final String inviteInviteId         = getPreferences(getActivity()).getString("inviteInviteId", "");
        final String inviteBackendPath      = getPreferences(getActivity()).getString("inviteBackendPath", "");
        // All invite keys are removed before any invite is attempted, so a pending invite is tried
        // once even if accepting it fails.
        SharedPreferences.Editor editor = getPreferences(getActivity()).edit();
        editor.remove("inviteHashtag");
        editor.remove("inviteHashtagInviteId");
        editor.remove("invitePhotoId");
        editor.remove("inviteInviteId");
        editor.remove("inviteBackendPath");
        editor.apply();
        // Only one invite is handled, in fixed priority: backend path first, then hashtag, then a
        // photo invite, which needs both the photo id and the invite id to be non-empty.
        if (inviteBackendPath.length() > 0) {
            // onSuccess drops the group id and passes any failure through, so the caller sees the
            // fault of the chosen invite path.
            return acceptBackendInvite(inviteBackendPath).onSuccess(new Continuation<String, Void>() {
                @Override
                public Void then(Task<String> task) {
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } else if (inviteHashtag.length() > 0) {
            return joinHashtag(inviteHashtag, inviteHashtagInviteId, currentUser).onSuccess(new Continuation<Hashtag, Void>() {
                @Override
                public Void then(Task<Hashtag> task) {
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } else if (invitePhotoId.length() > 0 && inviteInviteId.length() > 0) {
            return acceptPhotoInvite(currentUser, invitePhotoId, inviteInviteId).onSuccess(new Continuation<Photo, Void>() {
                @Override
                public Void then(Task<Photo> task) {
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } else {
            // With no pending invite, the login completes at once with a null result.
            return Task.forResult(null);
        }
    }

    /**
     * Starts the target in a fresh task and finishes every activity in the given activity's
     * affinity, so Back cannot return to the login screens. The transition animation is turned
     * off.
     */
    public void startRegisterPhotoActivity (Activity activity) {
        Intent i = new Intent(activity, RegisterPhotoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        ActivityCompat.finishAffinity(activity);
        overridePendingTransition(0, 0);
    }

    public void startMainActivity(Activity activity) {
        Intent i = new Intent(activity, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        ActivityCompat.finishAffinity(activity);
        overridePendingTransition(0, 0);
    }

    protected void startLoginActivity(Activity activity) {
        // The old stack is finished before the welcome screen starts. NEW_TASK is needed because
        // the intent is launched from the application context.
        ActivityCompat.finishAffinity(activity);
        overridePendingTransition(0, 0);
        Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    protected void startUpdateActivity(Update update) {
        // The Update is passed through a static field rather than intent extras, so it must be set
        // before the activity starts.
        UpdateActivity.update = update;
        Intent i = new Intent(getApplicationContext(), UpdateActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Removes the hashtag from all given photos first. The hashtag object itself is deleted only
     * if every photo step succeeds.
     */
    public static Task<Void> deleteHashtag(final Hashtag hashtag, List<Photo> photos) {
        Log.i(TAG, "Just starting deletion of hashtag. See how many times we end up here!");
        return deletePhotosFromHashtag(hashtag, photos).onSuccessTask(
                new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return hashtag.deleteInBackground();
                    }
                });
    }

    /**
     * Leaves a group by removing the current user from its sharedWith list and saving. The
     * returned task completes once the save succeeds, without waiting for the push.
     */
    public static Task<Void> leaveHashtag(final Context context, final Hashtag hashtag) {
        // User is part of "sharedWith" field
        hashtag.removeAll("sharedWith", Collections.singletonList(ParseUser.getCurrentUser()));
        return hashtag.saveInBackground().onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                // The push runs on its own callback; its success or failure is only logged and
                // does not change the returned task.
                com.sybevex.android.network.Push.leaveHashtag(context, hashtag, new SendCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e==null) {
                            Log.d(TAG, "Leaving hashtag push sent!");
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Null or empty photo lists finish at once. Otherwise all photo updates run in parallel, and
     * Task.whenAll fails if any one of them fails.
     */
    private static Task<Void> deletePhotosFromHashtag(final Hashtag hashtag, List<Photo> photos) {
        if (photos==null || photos.size()==0) {
            return Task.forResult(null);
        } else {
            return Task.whenAll(Collection.map(photos, new Collection.MapFunction<Photo, Task<Void>>() {
                @Override
                public Task<Void> run(Photo photo) {
                    Log.d(TAG, "=============== Removing photo: " + photo.getObjectId());
                    // The local list is used only to test whether the photo keeps any other
                    // hashtag once this one is removed.
                    List<Hashtag> photoHashtags = photo.hashtagsArray();
                    photoHashtags.remove(hashtag);
                    // A photo tagged only with this hashtag is deleted entirely. A photo with
                    // other hashtags only loses this one from hashtagsArray and is saved.
                    if (photoHashtags.isEmpty()) {
                        return com.sybevex.android.network.Requests.deletePhoto(photo);
                    } else {
                        photo.removeAll("hashtagsArray", Collections.singletonList(hashtag));
                        return photo.saveInBackground();
                    }
                }
            }));
        }
    }

    /**
     * Each request code is checked in its own if, and any exception is logged and swallowed so
     * that handling a result cannot crash the screen. Result code 1 is treated as success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Log.d(TAG, "ONACTIVITYRESULT: " + requestCode + ":" + resultCode);
            if (requestCode == SybevexBase.REQUEST_EDIT_PHOTO) { // Edit photo result
                if (resultCode == 1) { // Result ok
                    Log.d(TAG, "SAVED PHOTO");
                    Notify.notify(this, "HOME_RELOAD");
                } else {
                    Log.d(TAG, "COULD NOT SAVE PHOTO");
                }
            }
            if (requestCode == SybevexBase.REQUEST_NEW_HASHTAG) { // New group result
                if (resultCode == 1) { // Result OK
                    Notify.notify(this, "HOME_RELOAD");
                    Notify.notify(this, "HASHTAGS_RELOAD");

                    // Opens the group that was just created. The static holder is cleared
                    // afterwards so a later result does not reopen it.
                    if (HashtagCreateActivity.newlyCreatedHashtag != null) {
                        Hashtag group = HashtagCreateActivity.newlyCreatedHashtag;
                        Intent i = new Intent(this, HashtagActivity.class);
                        i.putExtra("URL", "sybevex://hashtag/#" + group.getObjectId());
                        i.putExtra("ID", group.getObjectId());
                        i.putExtra("GROUP", group);
                        startActivity(i);
                        HashtagCreateActivity.newlyCreatedHashtag = null;
                    }
                } else if (resultCode == 2) {
                    Notify.notify(this, "HOME_RELOAD");
                    Notify.notify(this, "HASHTAGS_RELOAD");
                    // Result code 2 reloads the home and group lists and asks the main screen to
                    // switch to tab index 1.
                    Notify.notify(this, "MAIN_SELECT_TAB", KeyValue.create("MAIN_TAB_EXTRA", 1));
                }
            }
            // Both origins lead to the same call, so a subclass gets one updateFromParent hook
            // after a new comment.
            if (requestCode == REQUEST_NEW_COMMENT) { // Added a new comment
                if (resultCode == ORIGIN_HASHTAGACTIVITY) {
                    updateFromParent();
                } else if (resultCode == ORIGIN_PHOTOACTIVITY) {
                    updateFromParent();
                }
            }
            // After a successful upload, this sends the same three messages as a new-group result
            // with code 2.
            if (requestCode == REQUEST_IMAGE_UPLOADED && resultCode == 1) {
                Notify.notify(this, "HOME_RELOAD");
                Notify.notify(this, "HASHTAGS_RELOAD");
                Notify.notify(this, "MAIN_SELECT_TAB", KeyValue.create("MAIN_TAB_EXTRA", 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public Activity getActivity() {
        return this;
    }

    /**
     * Empty hook; subclasses override it to refresh after a comment is added.
     */
    public void updateFromParent(){

    }

    // Resize Bitmap
    public Bitmap resizeImage(@NonNull Bitmap srcbitmap, int w, int h) {
        // Non-positive target sizes return the source bitmap unchanged.
        if (h>0 && w>0) {
            float ratio = (float) srcbitmap.getWidth() / srcbitmap.getHeight();
            // The aspect ratio is kept, using the shape of the target box. For a 400x200 source
            // (ratio 2): a 300x100 box is wide, so w = 100*2 = 200 and the result is 200x100; a
            // 100x300 box is tall, so h = 100/2 = 50 and the result is 100x50. A square box takes
            // the second branch.
            if (w / (float) h > 1) {
                w = (int) (h * ratio);
            } else {
                h = (int) (w / ratio);
            }
            return Bitmap.createScaledBitmap(srcbitmap, w, h, true);
        } else {
            return srcbitmap;
        }
    }

    /**
     * Turns a pending photo invite into a tag of the given user and returns the saved photo.
     */
    protected Task<Photo> acceptPhotoInvite(final ParseUser user, final String photoId, final String inviteId) {
        // Capture carries the fetched photo from the first continuation to the last one, which
        // returns it as the task's result.
        final Capture<Photo> photo = new Capture<>(null);
        return com.sybevex.android.network.Fetch.photo(photoId, true).onSuccessTask(
                new Continuation<Photo, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Photo> task) throws Exception {
                        photo.set(task.getResult());
                        // An invite id that is not on the photo fails the task with code 6436
                        // before anything is changed.
                        if (!photo.get().invites().contains(inviteId)) {
                            throw new ParseException(6436, "Missing photo invite on photo");
                        }
                        UserViewModel userVM = new UserViewModel(user);
                        // String.replace swaps every occurrence of the invite id in the comment
                        // with "@" followed by the user's username.
                        photo.get().put("comment", photo.get().comment().replace(inviteId, "@" + userVM.username()));
                        photo.get().removeAll("invites", Collections.singletonList(inviteId));
                        photo.get().addUnique("taggedUsers", user);
                        // The invite removal, the comment edit and the new tagged user are all
                        // stored in this single save.
                        return photo.get().saveInBackground();
                    }
                }).onSuccess(new Continuation<Void, Photo>() {
            @Override
            public Photo then(Task<Void> task) {
                return photo.get();
            }
        });

    }

    /**
     * Returns the fetched hashtag on success, including when the user was already a member.
     */
    protected Task<Hashtag> joinHashtag(final String hashtagId, final String inviteId, final ParseUser currentUser) {
        /*
            1. Retrieve hashtag with this id
            2. Add currentUser to members
            3. Delete Invite object if exists
            4. Notify that the invite was accepted
        */
        Log.i(TAG, "Trying to fetch the hashtag.");

        // Capture keeps the fetched hashtag available to each later step and to the final result.
        final Capture<Hashtag> hashtag = new Capture<>(null);
        return com.sybevex.android.network.Fetch.hashtag(hashtagId, true).onSuccessTask(
                new Continuation<Hashtag, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Hashtag> task) throws Exception {
                        hashtag.set(task.getResult());
                        // Membership is checked against members(), but the join is recorded in
                        // sharedWith. An existing member fails with code 6401, which skips all the
                        // following onSuccessTask steps.
                        if (Sybevex.containsUser(hashtag.get().members(), currentUser)) {
                            throw new ParseException(6401, "Already in hashtag.");
                        } else {
                            // The user is stored as a pointer built from its object id, and
                            // addUnique prevents a duplicate entry.
                            hashtag.get().addUnique("sharedWith", ParseUser.createWithoutData(ParseUser.class, currentUser.getObjectId()));
                        }
                        return hashtag.get().saveInBackground();
                    }
                }).onSuccessTask(
                new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) {
                        // A null invite id means there is no Invite object to delete, so the step
                        // succeeds at once.
                        if (inviteId != null) {
                            return ParseObject.createWithoutData("Invite", inviteId).deleteInBackground();
                        } else {
                            return Task.forResult(null);
                        }
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) {
                    // Send.acceptInvite runs only after the join is saved and the invite is
                    // deleted, and the push in the next step runs only if it succeeds.
                    return com.sybevex.android.network.Send.acceptInvite(getApplicationContext(), hashtag.get());
                    }
                })
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) {
                        return com.sybevex.android.network.Push.inviteAccepted(getApplicationContext(), hashtag.get());
                    }
                }).continueWithTask(new Continuation<Void, Task<Hashtag>>() {
                    @Override
                    public Task<Hashtag> then(Task<Void> task) {
                        // Turns the 6401 "already a member" fault back into success with the
                        // fetched hashtag. Any other fault is passed on unchanged.
                        if (task.isFaulted() && task.getError() instanceof ParseException && ((ParseException)task.getError()).getCode() == 6401) {
                            // Already a member counts as success
                            return Task.forResult(hashtag.get());
                        } else if (task.isFaulted()) {
                            return Task.forError(task.getError());
                        } else {
                            return Task.forResult(hashtag.get());
                        }
                    }
                });

    }

    /**
     * Adapts the callback-based backend call to a Task through a TaskCompletionSource. The task's
     * result is the group's Parse id.
     */
    protected Task<String> acceptBackendInvite(String backendPath) {
        BackendInvite backendInvite = new BackendInvite(this);
        final TaskCompletionSource completion = new TaskCompletionSource<>();
        backendInvite.accept(backendPath, new CallbackObject<Invite>() {
            @Override
            public void onSuccess(Invite result) {
                completion.setResult(result.getGroupParseId());
            }
            @Override
            public void onFailure() {
                // The error toast is posted to the UI thread because the failure callback may
                // arrive on another thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.invitation_error, Toast.LENGTH_SHORT).show();
                    }
                });
                // The task fails after the toast is queued, so loginWorked's onSuccess step is
                // skipped and the caller receives this error.
                completion.setError(new RuntimeException("Failed to accept invitation."));
            }
        });
        return completion.getTask();
    }

    // CAMERA
    public void openCamera() {
        try {
            Intent i = new Intent(this, LibraryActivity.class);
            // LibraryActivity is started for a result under REQUEST_START_UPLOAD. Any exception
            // while starting it is logged and ignored.
            startActivityForResult(i, REQUEST_START_UPLOAD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
