/*
 * Runs the screen where the user builds a post. The screen stacks three fragments: a grid of
 * library thumbnails, a storyline editor and a target-hashtag picker, with toolbar buttons for
 * camera, video and text-post capture. Results from capture, crop and text-post activities return
 * through onActivityResult and add, replace or remove thumbnails. Permission replies return
 * through onRequestPermissionsResult and resume the action that asked for them. The next button
 * leads from the thumbnails to the target picker and from there to postPhotos. postPhotos builds
 * one PhotoUploadConfig per image, hands them all to Upload.postPhotos and closes the screen.
 */
package com.sybevex.android.ui.camera;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.SybevexActivityShared;
import com.sybevex.android.R;
import com.sybevex.android.extra.ImgUtils;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.Permissions;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.PhotoUploadConfig;
import com.sybevex.android.network.Upload;
import com.sybevex.android.ui.groupPicker.TargetFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class LibraryActivity extends SybevexActivity {
    /**
     * The other request codes are SybevexBase's: REQUEST_IMAGE_CAPTURE, REQUEST_VIDEO_CAPTURE,
     * REQUEST_EDIT_IMAGE (crop) and REQUEST_EDIT_TEXT_POST. The permission codes must match the
     * branches in onRequestPermissionsResult.
     */
    private final static int REQUEST_TEXT_POST = 42;
    /**
     * Public so it can be used outside this class. Its result carries a "tags" string array that
     * becomes the thumbnail fragment's selected tags.
     */
    public final static int REQUEST_CHOOSE_TAGS = 43;

    /**
     * Only the ordinals are used: the caller passes one in the "postType" extra and this class
     * compares it with ordinal(). Reordering the constants changes what every stored int means.
     */
    public enum PostType {
        NEW,
        ADD,
        EDIT
    };

    /**
     * All three fragments are looked up by id from the layout in onCreate. After that they are
     * only shown or hidden by fragment transactions, never replaced.
     */
    private LibraryThumbnailFragment libraryThumbnailFragment;
    private StorylineFragment storylineFragment;
    private TargetFragment targetFragment;

    private FloatingActionButton nextButton;
    private Button textButton;
    private ImageButton cameraButton;
    private ImageButton videoButton;

    private ImageButton backButton;
    private TextView titleView;
    private TextView titleView2;
    /**
     * Holds a PostType ordinal. It sets the title, lets ADD post without the target step, and
     * decides which fields each upload config gets.
     */
    private int postType;

    /**
     * Fires whenever the thumbnail selection changes, so the next button tracks the photo count
     * while the library is showing.
     */
    private BroadcastReceiver selectionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLibraryNextButton();
        }
    };

    /**
     * One random id per activity instance. It goes to the thumbnail fragment in onCreate and to
     * Upload.postPhotos, so both refer to the same request.
     */
    private String requestId = UUID.randomUUID().toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.library_main);

        // Paired with the unsubscribe in onDestroy; without that the receiver would outlive the
        // activity.
        Notify.subscribe(this, "UPLOAD_SELECTION_CHANGED", selectionChangedReceiver);

        Intent intent = getIntent();
        // A missing extra means NEW.
        postType = intent.getIntExtra("postType", PostType.NEW.ordinal());

        libraryThumbnailFragment = (LibraryThumbnailFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.library_thumbs_fragment);

        libraryThumbnailFragment.setRequestId(requestId);

        targetFragment = (TargetFragment) getSupportFragmentManager().findFragmentById(R.id.target_fragment);

        // The "preselected" extra is cast without a check, so it must hold an ArrayList of
        // Hashtag. Any other type throws ClassCastException here.
        if(getIntent() != null) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                Object preselected = b.get("preselected");
                if (preselected !=  null) {
                    ArrayList<Hashtag> preselectedHastags = (ArrayList<Hashtag>) preselected;
                    targetFragment.update(preselectedHastags);
                }
            }
        }

        storylineFragment = (StorylineFragment) getSupportFragmentManager()
                .findFragmentById(R.id.storyline_fragment);

        nextButton = (FloatingActionButton) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //In case we are already in the targets fragment-> post.
                if(targetFragment.isVisible() || postType == PostType.ADD.ordinal()) {
                    postPhotos();
                }
                //Staying in the library captures and showing the targets
                else if (libraryThumbnailFragment.photoCount() <= 0 || !libraryThumbnailFragment.isVisible())
                    ; //Do nothing
                else {
                    showTargetFragment();
                    refreshTargetNextButton(); //To hide in case we only have the draft selected.
                    SybevexActivity.hideKeyboard(LibraryActivity.this);
                }
            }
        });

        textButton = (Button) findViewById(R.id.toolbar_text_post);
        // The text post it creates comes back under REQUEST_TEXT_POST in onActivityResult.
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LibraryActivity.this, TextPostActivity.class);
                startActivityForResult(intent, REQUEST_TEXT_POST);
            }
        });

        cameraButton = (ImageButton) findViewById(R.id.toolbar_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkCameraImagePermission()) {
                    // Matches the camera-image branch in onActivityResult.
                    CaptureActivity.captureCameraImage(LibraryActivity.this, REQUEST_IMAGE_CAPTURE, false, true);
                }

            }
        });

        videoButton = (ImageButton) findViewById(R.id.toolbar_camera_video);
        // Same pattern as the camera button. If permission is not yet granted, recording starts
        // from the MY_PERMISSIONS_REQUEST_CAMERA_VIDEO branch once it is granted.
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkCameraVideoPermission()) {
                    startCameraVideo();
                }

            }
        });
        backButton = (ImageButton) findViewById(R.id.toolbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(R.id.toolbar_title);
        // Any value other than ADD or EDIT, NEW included, shows the create title.
        titleView.setText(postType == PostType.ADD.ordinal() ? R.string.add_to_post :
                                    postType == PostType.EDIT.ordinal() ? R.string.edit_post : R.string.create_post);

        titleView2 = (TextView) findViewById(R.id.toolbar_title2);
        // This second title appears only while the target picker is showing; the two titles swap
        // visibility.
        titleView2.setText(R.string.send_to);

        // Initial state is the library without animation and the storyline hidden. Both calls set
        // the next button from the current photo count.
        showLibraryFragmentAnimated(false);
        hideStorylineFragment();
        refreshLibraryNextButton();

        // Images load here only if storage access is already granted; otherwise they load from the
        // MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE branch of onRequestPermissionsResult.
        checkExternalMediaPermissions();
    }

    private boolean checkCameraImagePermission(){
        String[] mediaPermissions = new String[]{ Manifest.permission.CAMERA };
        // A true result lets the capture start at once; otherwise it starts from the
        // MY_PERMISSIONS_REQUEST_CAMERA_IMAGE branch after the grant.
        return Permissions.requestPermissions(LibraryActivity.this, mediaPermissions, MY_PERMISSIONS_REQUEST_CAMERA_IMAGE,
                    R.string.camera_photo_permission_title, R.string.camera_photo_permission_description);
    }

    private boolean checkCameraVideoPermission(){
        String[] mediaPermissions = new String[]{ Manifest.permission.CAMERA };
        return Permissions.requestPermissions(LibraryActivity.this, mediaPermissions, MY_PERMISSIONS_REQUEST_CAMERA_VIDEO,
                R.string.camera_video_permission_title, R.string.camera_video_permission_description);

    }

    private void checkExternalMediaPermissions(){
        // Storage asks for both write and read. Only the first grant result decides, as the
        // handler below shows.
        String[] mediaPermissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        if(Permissions.requestPermissions(getActivity(), mediaPermissions, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE,
            R.string.storage_permission_title, R.string.storage_permisson_description)){
            libraryThumbnailFragment.loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result decides. For storage, which asks for two permissions, the
        // outcome of the first alone matters. An empty result array does nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA_IMAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CaptureActivity.captureCameraImage(LibraryActivity.this, REQUEST_IMAGE_CAPTURE, false, true);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // After a denial the explanatory alert appears only when the platform says a
                // rationale should be shown; otherwise nothing happens.
                if(Permissions.shouldShowRequestPermissionRationale(getActivity(), permissions))
                    Permissions.showPermissionAlert(getActivity(), permissions, requestCode,
                            R.string.camera_photo_permission_title, R.string.camera_photo_permission_description);
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA_VIDEO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraVideo();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if(Permissions.shouldShowRequestPermissionRationale(getActivity(), permissions))
                    Permissions.showPermissionAlert(getActivity(), permissions, requestCode,
                            R.string.camera_video_permission_title, R.string.camera_video_permission_description);
            }
        } else if(requestCode == MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                libraryThumbnailFragment.loadImages();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                if(Permissions.shouldShowRequestPermissionRationale(getActivity(), permissions))
                    Permissions.showPermissionAlert(getActivity(), permissions, requestCode,
                        R.string.storage_permission_title, R.string.storage_permisson_description);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Notify.unsubscribe(this, selectionChangedReceiver);
    }

    /**
     * Shows the next button only if some target other than a draft group is selected. A lone draft
     * selection is removed from the list before counting: [draft] gives size 0, so GONE; [draft,
     * X] keeps both, so VISIBLE; an empty list is GONE.
     */
    public void refreshTargetNextButton() {
        //Determine wether or not to show the next button in the target fragment (show it if there is more than the draft group selected)
        List<Hashtag> selections = targetFragment.getSelections();

        if (targetFragment.getSelections().size() == 1 && targetFragment.getSelections().get(0).isDraft())
            selections.remove(0);

        nextButton.setVisibility(selections.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    private void refreshLibraryNextButton(){
        //By definition the library fragment is showing so we show the next button only if there are photos.
        nextButton.setVisibility(libraryThumbnailFragment.photoCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void startCameraVideo(){
        // Any exception from building or starting the intent is printed and dropped, so the button
        // then does nothing.
        try {
            // Nothing happens when no app can handle video capture. The result returns under
            // REQUEST_VIDEO_CAPTURE.
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The storyline itself is held by the thumbnail fragment; this activity only passes it on.
     */
    public void userUpdatedStoryline(String storyline) {
        libraryThumbnailFragment.setStoryline(storyline);
    }

    public String getStoryline() {
        return libraryThumbnailFragment.getStoryline();
    }

    /**
     * Needs at least one target hashtag; with none it shows a toast and stays on screen. Otherwise
     * every image becomes one config carrying the shared tags, storyline and targets, plus its own
     * existing photo.
     */
    public void postPhotos() {
        List<String> tags = libraryThumbnailFragment.getSelectedTags();
        List<Hashtag> targetHashtags = targetFragment.getSelections();

        if(targetHashtags.size() == 0){
            Toast.makeText(this, R.string.hashtag_select_needed, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<PhotoUploadConfig> configs = new ArrayList<>();
        // Static on the fragment and shared. For ADD and EDIT it is the story being changed, and
        // it is sent along with the new configs.
        List<Photo> existingStory = LibraryThumbnailFragment.existingStory;
        String storyline = libraryThumbnailFragment.getStoryline();

        List<LibraryThumbnailFragment.Image> images = libraryThumbnailFragment.getImages();
        for(int index = 0; index < images.size(); index++) {
            LibraryThumbnailFragment.Image image = images.get(index);
            Photo existing = image.getExistingPhoto();
            Upload.FileUpload upload = image.getUpload();

            PhotoUploadConfig photoUploadConfig = new PhotoUploadConfig();
            photoUploadConfig.setTags(tags);
            photoUploadConfig.setExisting(existing);
            photoUploadConfig.setStoryline(storyline);
            photoUploadConfig.setTargetHashtags(targetHashtags);

            // When adding to a post, images that already exist keep only their reference; caption,
            // upload and duration are sent just for new images. Every other post type sends them
            // for all images.
            if(existing == null || postType != PostType.ADD.ordinal()) {
                photoUploadConfig.setCaption(image.getCaption());
                photoUploadConfig.setUpload(upload);
                // Milliseconds become whole seconds with truncation: 12999 ms gives 12. Non-video
                // images get null.
                photoUploadConfig.setVideoDuration(image.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? Integer.valueOf((int) (image.getDuration()/1000)) : null);
            }

            // Only LibraryImage can carry a text post; other Image kinds never set one.
            if(image instanceof LibraryImage) {
                LibraryImage textPostImages = ((LibraryImage)image);
                if(textPostImages.getTextPost() != null)
                    photoUploadConfig.setTextPost(textPostImages.getTextPost());
            }

            configs.add(photoUploadConfig);

        }

        Upload.postPhotos(getApplicationContext(), existingStory, configs, requestId, postType);

        // The activity closes right after the hand-off, so the upload runs without it.
        finish();
    }

    @Override
    public void onBackPressed() {
        //If the targets fragment is visible, hide it and show the library fragment
        if(targetFragment.isVisible())
            showLibraryFragmentAnimated(true);
        else //Otherwise, handle as normal
            super.onBackPressed();
    }

    /**
     * Restores the library view and the toolbar capture buttons that showTargetFragment hid. The
     * enter_left/exit_right animation mirrors showTargetFragment and runs only when returning from
     * the picker.
     */
    private void showLibraryFragmentAnimated(boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(animate)
            transaction.setCustomAnimations(R.anim.enter_left, R.anim.exit_right);
        transaction.hide(targetFragment).show(libraryThumbnailFragment).commit();

        cameraButton.setVisibility(View.VISIBLE);
        videoButton.setVisibility(View.VISIBLE);
        textButton.setVisibility(View.VISIBLE);

        titleView.setVisibility(View.VISIBLE);
        titleView2.setVisibility(View.INVISIBLE);
    }

    /**
     * Fades the storyline editor out and then restores the next button from the photo count, since
     * showStorylineFragment hid it.
     */
    void hideStorylineFragment() {
        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).hide(storylineFragment).commit();
        refreshLibraryNextButton();
    }

    /**
     * In EDIT mode a post whose first existing photo has a markdown storyline cannot be edited
     * here: a toast is shown and the editor stays hidden. An empty or null existing story does not
     * block it.
     */
    void showStorylineFragment() {
        if(postType == PostType.EDIT.ordinal()) {
            List<Photo> existing = LibraryThumbnailFragment.existingStory;
            if(existing != null && existing.size() > 0) {
                Photo photo = existing.get(0);
                if(photo != null && photo.isStorylineMarkdown()) {
                    Toast.makeText(this, R.string.markdown_post_no_edit, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .show(storylineFragment)
                    .commit();


        // The next button stays hidden while the storyline editor is open, until
        // hideStorylineFragment brings it back.
        nextButton.setVisibility(View.GONE);

    }

    private void showTargetFragment() {
        // Mirror of showLibraryFragmentAnimated: the picker slides in from the right and the
        // capture buttons and first title are hidden.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_right, R.anim.exit_left)
                .hide(libraryThumbnailFragment)
                .show(targetFragment)
                .commit();

        cameraButton.setVisibility(View.GONE);
        videoButton.setVisibility(View.GONE);
        textButton.setVisibility(View.GONE);

        titleView.setVisibility(View.INVISIBLE);
        titleView2.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) { //Taken camera image
            // The capture activity returns the image URI as a string in "result". Glide decodes it
            // asynchronously. The decoded bitmap is stored by ImgUtils.insertImage, and the
            // returned URI goes to toogleUri, so the thumbnail appears only after the load
            // finishes.
            Uri uri = Uri.parse(data.getStringExtra("result"));
            if(uri != null) {
                Glide.with(this).asBitmap().load(uri).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                                @Nullable Transition<? super Bitmap> transition) {

                        Uri fileUri = ImgUtils.insertImage(LibraryActivity.this, resource);
                        libraryThumbnailFragment.toogleUri(fileUri);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });


            }
        }
        else if(requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) { //Taken video/loaded video from gallery
            // Images are reloaded first so the new video is part of the library before its URI is
            // passed to toogleUri.
            libraryThumbnailFragment.loadImages();
            Uri uri = data.getData();
            libraryThumbnailFragment.toogleUri(uri);
        }
        else if (requestCode == REQUEST_EDIT_IMAGE && resultCode == RESULT_OK) { //Cropped image on crop activity.
            // A crop replaces the file and caption of the thumbnail with this id. A missing "id"
            // extra reads as 0.
            Uri fileUri = SybevexActivityShared.getUriFileBackup(data.getStringExtra("result"));
            long id = data.getLongExtra("id", 0);
            String caption = data.getStringExtra("caption");
            libraryThumbnailFragment.updateUri(id, fileUri, caption);
        }
        else if (requestCode == REQUEST_EDIT_IMAGE && resultCode == EditPhotoActivity.RESULT_DELETE) {
            // The crop screen's delete result is passed by id to toogleThumbnailId.
            long id = data.getLongExtra("id", 0);
            libraryThumbnailFragment.toogleThumbnailId(id);
        }
        else if (requestCode == REQUEST_TEXT_POST && resultCode == RESULT_OK) { //Text post image creation
            String imageFile = data.getStringExtra("uri");
            String textPostString = data.getStringExtra("textPostString");
            String textPostColor = data.getStringExtra("textPostColor");
            String textPostSize = data.getStringExtra("textPostSize");

            // The text-post screen returns a plain file path, which is turned into a file URI
            // before it reaches the fragment.
            Uri uri = Uri.fromFile(new File(imageFile));

            libraryThumbnailFragment.toogleTextPost(uri, textPostString, textPostColor, textPostSize);

            Log.d(TAG, "SOMETHING: " + imageFile );
        }
        else if(requestCode == REQUEST_CHOOSE_TAGS && resultCode == RESULT_OK) {

            String[] tagsArray = data.getStringArrayExtra("tags");
            // Arrays.asList gives a fixed-size view of the array, so the fragment gets a list it
            // cannot add to or remove from.
            List<String> tags = Arrays.asList(tagsArray);

            libraryThumbnailFragment.setSelectedTags(tags);
        }
        else if(requestCode == REQUEST_EDIT_TEXT_POST) {
            if(resultCode == RESULT_OK) { //Replace the existing thumbnail with the edited text post
                long id = Long.parseLong(data.getStringExtra("existingId"));
                // The old thumbnail goes before the edited text post is added, so the edited
                // version takes its place instead of appearing alongside it.
                libraryThumbnailFragment.toogleThumbnailId(id);

                String imageFile = data.getStringExtra("uri");
                String textPostString = data.getStringExtra("textPostString");
                String textPostColor = data.getStringExtra("textPostColor");
                String textPostSize = data.getStringExtra("textPostSize");

                Uri uri = Uri.fromFile(new File(imageFile));
                libraryThumbnailFragment.toogleTextPost(uri, textPostString, textPostColor, textPostSize);

                Log.d(TAG, "SOMETHING: " + imageFile );
            }
            else if (resultCode == TextPostActivity.RESULT_DELETE_TEXT_POST) {
                long id = Long.parseLong(data.getStringExtra("existingId"));
                libraryThumbnailFragment.toogleThumbnailId(id);
            }
        }
    }
}
