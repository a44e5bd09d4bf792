/*
 * Shows one post as a full-screen page: either a zoomable image or a video with custom controls,
 * plus a header and footer with author, storyline, caption, tags, likes, a comment field and a
 * menu for editing, deleting or reporting. newInstance puts the Photo into the arguments.
 * onCreateView binds the views, draws that copy through refreshView, then fetchPhotoData loads a
 * fresh copy and redraws it on the UI thread. Broadcasts keep the page in sync: translation and
 * new-comment events are received from onCreate to onDestroy, and header/footer updates from
 * onResume to onPause. The header/footer state lives in a static flag on ImagePreviewActivity, so
 * a tap on one page is applied through the PREVIEW_UPDATE broadcast to every resumed page.
 */
package com.sybevex.android.ui.photo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import bolts.Continuation;
import bolts.Task;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.afollestad.easyvideoplayer.EasyVideoProgressCallback;
import com.afollestad.easyvideoplayer.Util;
import com.github.chrisbanes.photoview.PhotoView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sybevex.android.Sybevex;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.Collection;
import com.sybevex.android.extra.GoogleTranslateController;
import com.sybevex.android.extra.ImgUtils;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.Permissions;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.PostTag;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.extra.view.ClearFocusEditText;
import com.sybevex.android.network.Fetch;
import com.sybevex.android.network.GetImage;
import com.sybevex.android.network.Queries;
import com.sybevex.android.network.Requests;
import com.sybevex.android.network.jsonapi.backend.BackendComments;
import com.sybevex.android.network.jsonapi.backend.CallbackObject;
import com.sybevex.android.network.jsonapi.models.feed.Comment;
import com.sybevex.android.ui.camera.LibraryActivity;
import com.sybevex.android.ui.camera.LibraryThumbnailFragment;
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapterKt;
import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.report.ReportActivity;
import com.sybevex.android.ui.tags.TagsDetailActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import io.noties.markwon.Markwon;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance receives the events of all its own views and of the video player. onClick tells the
 * sources apart by comparing the view against each bound field.
 */
public class ImagePreviewFragment extends Fragment implements EasyVideoCallback, SeekBar.OnSeekBarChangeListener, EasyVideoProgressCallback, View.OnClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {

    private static final String TAG = "IMAGE_PREVIEW";
    /**
     * Bundle key under which newInstance stores the Photo parcelable and onCreateView reads it
     * back.
     */
    private static final String ARG_PHOTO = "ARG_PHOTO";

    /**
     * The post being shown. It is replaced by the result of fetchPhotoData, or directly by
     * setPhoto. refreshView returns while it is null, so the setters it calls can read it without
     * a null check.
     */
    private Photo mPhoto;
    private PhotoView imageView;
    private EasyVideoPlayer videoView;
    private ViewGroup mHeader;
    private ViewGroup mFooter;
    private ImageButton backButton;

    private TextView storylineLabel;
    private TextView authorLabel;
    private TextView hashtagLabel;
    private TextView timeLabel;
    private CircleImageView authorImageView;
    private ImageView likeButton;
    private ImageView shareButton;
    private ImageView moreButton;
    private LinearLayout commentHolder;
    private Button translateButton;
    private ClearFocusEditText commentField;
    private Button commentSend;
    private ProgressBar commentProgress;

    private TagContainerLayout tagView;
    private TextView captionView;
    private TextView likeText;

    /**
     * The most recent list dialog built by showAlertDialog. The item-click wrapper dismisses it
     * after forwarding the click.
     */
    private AlertDialog dialog;
    /**
     * Display names from PhotoViewModel.configureDisplayHashtags. hashtagsPressed passes a
     * position in this list to showHashtag, which uses that position to index
     * mPhoto.hashtagsArray(), so the two lists must share an order.
     */
    private List<String> hashtagNames;
    /**
     * Set once the player has been given a source. setVideo skips player setup while this is
     * non-null, so the refreshView that follows each fetch does not reload the video or reset its
     * position.
     */
    private String videoURL;

    private View videoControls;
    private ImageButton videoPlayPause;
    private SeekBar videoSeekBar;
    private TextView videoTime;

    /**
     * On PREVIEW_UPDATE, applies the shared header/footer flag. It is registered only while the
     * fragment is resumed.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { setHeaderFooterVisibility(); }
    };

    /**
     * On TRANSLATE_COMPLETE, redraws the storyline, the caption and the comments from the
     * translation cache, without fetching the post again.
     */
    private BroadcastReceiver translateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setStoryline();
            setCaption();
            PhotoViewModel.configureDisplayComments(getActivity(), commentHolder, mPhoto);
        }
    };

    /**
     * Refetches only when the DID_COMMENT broadcast names this post. The ID extra is matched
     * case-insensitively, and a missing extra is ignored.
     */
    private BroadcastReceiver newCommentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String photoId = intent.getStringExtra("ID");
            if (photoId != null && photoId.equalsIgnoreCase(mPhoto.getObjectId())) {
                fetchPhotoData();
            }
        }
    };


    // Factory
    public static ImagePreviewFragment newInstance(Photo photo) {
        // With a null photo the arguments stay empty, so mPhoto stays null and both refreshView
        // and fetchPhotoData return without doing anything.
        Bundle arguments = new Bundle();
        if (photo != null) { arguments.putParcelable(ARG_PHOTO, photo); }
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.image_preview_page, container, false);

        mHeader = (ViewGroup)root.findViewById(R.id.header);
        mFooter = (ViewGroup)root.findViewById(R.id.footer);

        imageView = (PhotoView)root.findViewById(R.id.image_preview_image_view);
        videoView = (EasyVideoPlayer)root.findViewById(R.id.image_preview_video_view);

        storylineLabel = (TextView) root.findViewById(R.id.storyline_label);
        authorLabel = (TextView) root.findViewById(R.id.author_label);
        hashtagLabel = (TextView) root.findViewById(R.id.hashtag_label);
        timeLabel = (TextView) root.findViewById(R.id.time_label);

        authorImageView = (CircleImageView) root.findViewById(R.id.author_image_view);
        captionView = (TextView) root.findViewById(R.id.image_preview_caption);
        tagView = (TagContainerLayout) root.findViewById(R.id.tag_view);
        likeButton = (ImageView) root.findViewById(R.id.like_button);
        shareButton = (ImageView) root.findViewById(R.id.share_button);
        moreButton = (ImageView) root.findViewById(R.id.more_button);
        translateButton = (Button) root.findViewById(R.id.translate_button);
        commentField = (ClearFocusEditText) root.findViewById(R.id.comment_field);
        commentSend = (Button) root.findViewById(R.id.comment_send);
        commentProgress = (ProgressBar) root.findViewById(R.id.comment_progress);
        commentHolder = root.findViewById(R.id.comment_holder);
        likeText = root.findViewById(R.id.like_text);

        videoControls = root.findViewById(R.id.image_preview_video_controls);
        videoPlayPause = (ImageButton)root.findViewById(R.id.image_preview_video_play_pause);
        videoSeekBar = (SeekBar)root.findViewById(R.id.image_preview_video_seek_bar);
        videoTime = (TextView)root.findViewById(R.id.image_preview_video_time);

        backButton = root.findViewById(R.id.back_button);

        // commentField and imageView are not registered here. setCommentInput and setVideo attach
        // their listeners, because whether they react to clicks depends on the post.
        hashtagLabel.setOnClickListener(this);
        translateButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        commentSend.setOnClickListener(this);
        videoPlayPause.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The argument copy is drawn first so the page is filled at once. fetchPhotoData then
        // replaces it with the server copy and draws again.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mPhoto = arguments.getParcelable(ARG_PHOTO);
        }
        refreshView();
        fetchPhotoData();

        return root;
    }

    /**
     * Rebuilds every part of the page from mPhoto. It runs on creation and after each fetch. It
     * returns early while detached, because several setters use getActivity() for resources and
     * context.
     */
    private void refreshView() {
        if (mPhoto == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // Set footer
        refreshTranslateButton();
        setStoryline();
        setAuthorImage();
        setAuthor();
        setTimeText();
        setCaption();
        setTags();

        // Set body
        setVideo();

        // Set comments
        setCommentInput();

        // Set bindings
        setHashtagNames();
        setHeaderFooterVisibility();
        PhotoViewModel.configureDisplayComments(getActivity(), commentHolder,mPhoto);
        PhotoViewModel.configureDisplayLikes(getActivity(), likeText, mPhoto);
        updateLikeImage();
    }

    private void refreshTranslateButton() {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the neighbouring
        // views do not shift.
        translateButton.setVisibility(SybevexUser.canUseGoogleTranslate() ? View.VISIBLE : View.INVISIBLE);
    }

    private void setHashtagNames() {
        // Also fills the hashtag label. The returned names back the chooser shown by
        // hashtagsPressed.
        hashtagNames = PhotoViewModel.configureDisplayHashtags(hashtagLabel, mPhoto, getActivity());
    }

    /**
     * Users allowed to comment get a focusable field: a focus change swaps the action buttons for
     * the send button, and the keyboard's send action posts the comment. Other users get a
     * non-focusable field whose tap goes to onClick and shows the admin-only toast in
     * showCommentView.
     */
    private void setCommentInput() {
        if (mPhoto.isCommentAllowed(ParseUser.getCurrentUser())) {
            commentField.setFocusable(true);
            commentField.setOnFocusChangeListener(this);
            commentField.setOnEditorActionListener(this);
        } else {
            commentField.setFocusable(false);
            commentField.setOnClickListener(this);
        }
    }

    /**
     * Without a video file, the image is loaded and a tap on it toggles the header and footer.
     * With a video, the player's own controls are turned off and the seek bar, play button and
     * time label here drive it. Autoplay is off, so playback waits for a tap.
     */
    private void setVideo() {
        if (mPhoto.videoFile() == null) {
            GetImage.setImage(getContext(), mPhoto.imageFile(), imageView);
            imageView.setOnClickListener(this);

            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            videoControls.setVisibility(View.GONE);
        } else {
            if (videoURL == null) {
                videoView.setCallback(this);
                videoView.setProgressCallback(this);
                videoView.setAutoPlay(false);
                videoView.setSource(Uri.parse(mPhoto.videoFile().getUrl()));
                videoURL = mPhoto.videoFile().getUrl();
                videoView.disableControls();

                imageView.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.VISIBLE);
                videoControls.setVisibility(View.VISIBLE);

                videoSeekBar.setOnSeekBarChangeListener(this);

                // The time label shows zero until onPrepared knows the duration.
                videoTime.setText(Util.getDurationString(0, true));
            }
        }
    }

    /**
     * Tag objects are fetched in the background if their data is missing, then their names fill
     * the tag view. The callback ignores its list and error and reads mPhoto.getTags() again.
     */
    private void setTags() {
        ParseObject.fetchAllIfNeededInBackground(mPhoto.getTags(), new FindCallback<PostTag>() {
            @Override
            public void done(List<PostTag> list, ParseException e) {
                List<String> tagNames = Collection.map(mPhoto.getTags(), new Collection.MapFunction<PostTag, String>() {
                    @Override
                    public String run(PostTag item) {
                        return item.getName();
                    }
                });

                tagView.setTags(tagNames);
            }
        });
        tagView.setTagTypeface(Typeface.DEFAULT_BOLD);
        // A tap on any tag opens TagsDetailActivity with the ids of all of the post's tags, not
        // only the tapped one. For example, with tags A and B and a tap on B, the "tags" extra is
        // [idA, idB].
        tagView.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                List<String> tagIds = new ArrayList<String>();
                for (PostTag tag : mPhoto.getTags()) {
                    tagIds.add(tag.getObjectId());
                }

                Intent intent = new Intent(getActivity(), TagsDetailActivity.class);
                intent.putExtra("tags", tagIds.toArray(new String[0]));
                getActivity().startActivity(intent);
            }

            @Override
            public void onTagLongClick(int position, String text) {}

            @Override
            public void onTagCrossClick(int position) {}

            @Override
            public void onSelectedTagDrag(int position, String text) {}
        });
    }

    /**
     * A missing caption is treated as an empty string. The text shown is the cached translation
     * for the current language, and the view is hidden when that text is empty.
     */
    private void setCaption() {
        String fullTranslation;
        String commentText = (mPhoto.comment() != null) ? mPhoto.comment() : "";
        fullTranslation = GoogleTranslateController.cachedTranslationCurrentTranslationLanguageCode(commentText);
        captionView.setText(fullTranslation);
        captionView.setVisibility((fullTranslation.length() > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * The callback may run off the main thread, so the update is posted to the UI thread.
     * getActivity() is checked again inside the Runnable because the fragment can detach between
     * the callback and the Runnable.
     */
    private void fetchPhotoData() {
        if (mPhoto == null) {
            return;
        }
        Fetch.photo(mPhoto.getObjectId(), true, new GetCallback<Photo>() {
            @Override
            public void done(final Photo photo, ParseException e) {
                if (e == null && photo != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                mPhoto = photo;
                                refreshView();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two receivers stay registered for the whole fragment lifetime, including while
        // paused, so an off-screen page still picks up translations and new comments. onDestroy
        // removes them.
        Notify.subscribe(getContext(), "TRANSLATE_COMPLETE", translateReceiver);
        Notify.subscribe(getContext(), "DID_COMMENT", newCommentReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed. The matching unregister is in onPause.
        Notify.subscribe(getContext(), "PREVIEW_UPDATE", updateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the page leaves the screen. ensurePause does nothing if the video is
        // not playing.
        ensurePause();
        Notify.unsubscribe(getContext(), updateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Notify.unsubscribe(getContext(), translateReceiver);
        Notify.unsubscribe(getContext(), newCommentReceiver);
    }

    private void setHeaderFooterVisibility() {
        // The views are null until onCreateView has run.
        if (mHeader == null || mFooter == null) {
            return;
        }

        // Static and shared by every preview page, so the chosen header/footer state carries over
        // when moving between pages.
        boolean headerFooterVisible = ImagePreviewActivity.headerFooterVisable;
        if (headerFooterVisible) {
            showHeaderFooter();
        } else {
            hideHeaderFooter();
        }
    }

    /**
     * The new flag is true when the header is currently hidden. The views are not changed here:
     * the broadcast lets every resumed page, this one included, apply the flag through
     * updateReceiver. For example, a visible header gives false, and every page hides its header
     * and footer.
     */
    private void toggleFooterHeader() {
        ImagePreviewActivity.headerFooterVisable = mHeader.getVisibility() == View.INVISIBLE;
        Notify.notify(getContext(), "PREVIEW_UPDATE");
    }

    private void hideHeaderFooter() {
        mHeader.setVisibility(View.INVISIBLE);
        mFooter.setVisibility(View.INVISIBLE);
    }

    private void showHeaderFooter() {
        mHeader.setVisibility(View.VISIBLE);
        mFooter.setVisibility(View.VISIBLE);
    }

    private boolean isHeaderVisible() { return mHeader.getVisibility() == View.VISIBLE; }

    /**
     * Only replaces the field. Nothing is redrawn until the next refreshView.
     */
    public void setPhoto(Photo photo) { mPhoto = photo; }


    // MARK: Video Callbacks
    @Override
    public void onStarted(EasyVideoPlayer player) {
        videoPlayPause.setImageResource(R.drawable.ic_pause_white_24dp);
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
        videoPlayPause.setImageResource(R.drawable.ic_play_arrow_white_24dp);
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {}

    /**
     * The seek bar's range is the duration as the player reports it, and the label starts out
     * showing the full length.
     */
    @Override
    public void onPrepared(EasyVideoPlayer player) {
        videoSeekBar.setProgress(0);
        videoSeekBar.setMax(videoView.getDuration());
        videoTime.setText(Util.getDurationString(videoView.getDuration(), false));
    }

    /**
     * Buffered progress is scaled from a percentage to the seek bar's range, multiplying before
     * dividing so integer division does not round it to zero. For example, max 60000 at 25 percent
     * gives 15000. At 100 the secondary bar is cleared instead of being filled.
     */
    @Override
    public void onBuffering(int percent) {
        if (percent == 100) {
            videoSeekBar.setSecondaryProgress(0);
        } else {
            videoSeekBar.setSecondaryProgress(videoSeekBar.getMax() * percent / 100);
        }
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {}

    @Override
    public void onCompletion(EasyVideoPlayer player) { videoPlayPause.setImageResource(R.drawable.ic_replay_white_24dp); }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {}

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {}

    @Override
    public void onClickVideoFrame(EasyVideoPlayer player) {
        // First tap on an unplayed video with hidden controls just starts playback.
        if (mPhoto.videoFile() != null &&
                !isHeaderVisible() &&
                !videoView.isPlaying() &&
                videoView.getCurrentPosition() == 0) {

            ensurePlay();
            return;
        }

        // Otherwise a tap while the header is showing plays the video and hides the header and
        // footer, and a tap while they are hidden pauses the video and shows them.
        // toggleFooterHeader flips whatever the current state is.
        if (isHeaderVisible()) {
            ensurePlay();
        } else {
            ensurePause();
        }
        toggleFooterHeader();
    }

    @Override
    public void onVideoProgressUpdate(int position, int duration) {
        position = videoView.getCurrentPosition();
        duration = videoView.getDuration();

        // Clamp position to duration
        if (position > duration) {
            position = duration;
        }

        // The clamp keeps the progress within the bar and the remaining time non-negative. For
        // example, position 10200 with duration 10000 is clamped to 10000, and the label shows
        // zero remaining.
        videoSeekBar.setProgress(position);
        videoSeekBar.setMax(duration);
        videoTime.setText(Util.getDurationString(duration - position, true));
    }

    // MARK: Video Slider Callbacks
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Seek bar events are forwarded so that dragging the bar seeks the player.
        videoView.onProgressChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        videoView.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        videoView.onStopTrackingTouch(seekBar);
    }

    // MARK: View Callbacks
    @Override
    public void onClick(View v) {
        if (v.equals(videoPlayPause)) {
            playPause();
        } else if (v.equals(imageView)) {
            toggleFooterHeader();
        } else if (v.equals(backButton)) {
            getActivity().onBackPressed();
        } else if (v.equals(likeButton)) {
            likeButtonPressed();
        } else if (v.equals(shareButton)) {
            if (checkExternalMediaPermissions()) {
                showShareAlertDialog(mPhoto);
            }
        } else if (v.equals(moreButton)) {
            showMoreAlertDialog(mPhoto);
        } else if (v.equals(commentField)) {
            showCommentView();
        } else if (v.equals(commentSend)) {
            sendCommentButtonPressed();
        } else if (v.equals(hashtagLabel)) {
            hashtagsPressed();
        } else if (v.equals(translateButton)) {
            translatePhoto(mPhoto);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.equals(commentField) && actionId == EditorInfo.IME_ACTION_SEND) {
            sendComment(v.getText().toString(), mPhoto);
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.equals(commentField)) {
            videoView.pause();

            if (hasFocus) {
                commentSend.setVisibility(View.VISIBLE);
                likeButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
            } else {
                commentField.setText("");
                commentSend.setVisibility(View.GONE);
                likeButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // MARK: Video Methods
    private void playPause() {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else if (videoView.getCurrentPosition() == videoView.getDuration()) {
            videoView.seekTo(0);
            videoView.start();
        } else {
            videoView.start();
        }
    }

    /**
     * Like playPause, but it never pauses. It is used by frame taps, which need a definite state.
     */
    private void ensurePlay() {
        if (!videoView.isPlaying()) {
            if (videoView.getCurrentPosition() == videoView.getDuration()) {
                videoView.seekTo(0);
                videoView.start();
            } else {
                videoView.start();
            }
        }
    }

    private void ensurePause() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    // MARK: Setters
    private void setAuthorImage() {
        try {
            final String tag = mPhoto.createdBy().getObjectId();

            // Is the image already cached?
            if (Sybevex.authorPhotoCache.get(tag) != null) {
                authorImageView.setImageBitmap(Sybevex.authorPhotoCache.get(tag));
                return;
            }

            // Else...
            if (mPhoto.authorBitmap == null) {
                authorImageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_account_circle_black_36dp));
                mPhoto.getAuthorImage(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        if (data != null) {
                            Bitmap bmp = ImgUtils.bytesToBitmap(data);
                            if (bmp != null) {
                                mPhoto.authorBitmap = bmp;
                                authorImageView.setImageBitmap(bmp);
                                Sybevex.authorPhotoCache.put(tag, bmp);
                            }
                        } else if (e != null) {
                            Log.e(TAG, "L.241" + e.toString());
                        }
                    }
                });
            } else {
                authorImageView.setImageBitmap(mPhoto.authorBitmap);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void setAuthor() {
        // The author label reads "you" on the current user's own posts. For other posts it comes
        // from the creator's "name" property, loaded as a task. The creator id is passed to
        // displayText together with the text.
        Task<String> text;
        if (ParseUser.getCurrentUser().getObjectId().equals(mPhoto.createdBy().getObjectId())) {
            text = Task.forResult(SybevexActivity.s(getActivity(), R.string.you));
        } else {
            text = PhotoViewModel.getStringProperty(mPhoto.createdBy(), "name");
        }
        PhotoViewModel.displayText(authorLabel, mPhoto.createdBy().getObjectId(), text);
    }

    private void setStoryline() {
        // A missing or empty storyline clears and hides the label. Otherwise the cached
        // translation is shown, rendered as Markdown when the post is flagged for it.
        if (mPhoto == null || mPhoto.getStoryline() == null || mPhoto.getStoryline().length() == 0) {
            storylineLabel.setText(null);
            storylineLabel.setVisibility(View.GONE);
            return;
        }

        String translation = GoogleTranslateController.cachedTranslationCurrentTranslationLanguageCode(mPhoto.getStoryline());
        if (mPhoto.isStorylineMarkdown()) {
            Markwon markwon = Markwon.create(getActivity().getBaseContext());
            markwon.setMarkdown(storylineLabel, translation);
            storylineLabel.setVisibility(View.VISIBLE);
        } else {
            storylineLabel.setText(translation);
            storylineLabel.setVisibility(View.VISIBLE);
        }
    }

    private void setTimeText() {
        // SPANNABLE makes the label keep the time text as a Spannable.
        timeLabel.setText(mPhoto.time(), TextView.BufferType.SPANNABLE);
    }

    // MARK: Actions
    private void translatePhoto(Photo photo) {
        // The activity, not the fragment, is started for the result, so the result with
        // REQUEST_TRANSLATE_CODE goes to the host activity's onActivityResult.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent translateIntent = new Intent(activity, TranslateActivity.class);
        translateIntent.putStringArrayListExtra("texts", photo.translationTexts());
        activity.startActivityForResult(translateIntent, FeedRecyclerAdapterKt.REQUEST_TRANSLATE_CODE);
    }

    private void hashtagsPressed() {
        // One hashtag opens directly, several open a chooser, and none does nothing.
        if (hashtagNames.size() == 1) {
            showHashtag(0);
        } else if (hashtagNames.size() > 1) {
            showAlertDialog(getActivity().getString(R.string.choose_hashtag_title), hashtagNames, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showHashtag(position);
                }
            });
        }
    }

    private void likeButtonPressed() {
        // The like display is redrawn before the request and redrawn again only after likePhoto's
        // task succeeds. If likePhoto returns null, only the first redraw happens.
        updateLikeImage();
        PhotoViewModel.configureDisplayLikes(getActivity(), likeText, mPhoto);
        Task<Void> requestTask = PhotoViewModel.likePhoto(mPhoto);
        if (requestTask != null) {
            requestTask.onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    updateLikeImage();
                    PhotoViewModel.configureDisplayLikes(getActivity(), likeText, mPhoto);
                    return null;
                }
            });
        }
    }

    /**
     * A liked post gets the filled heart with no tint. Otherwise the empty heart is tinted with
     * the text colour. The tint is cleared in the liked case so an earlier tint does not carry
     * over onto the filled heart.
     */
    private void updateLikeImage() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null && mPhoto.isLiked(user)) {
            likeButton.setImageResource(R.drawable.full_heart);
            ImageViewCompat.setImageTintList(likeButton, null);
        } else {
            likeButton.setImageResource(R.drawable.empty_heart);
            ImageViewCompat.setImageTintMode(likeButton, PorterDuff.Mode.SRC_ATOP);
            ImageViewCompat.setImageTintList(likeButton, ColorStateList.valueOf(getResources().getColor(R.color.text)));
        }
    }

    private void showShareAlertDialog(Photo photo) {
        // Sharing is done by PhotoViewModel.savePhoto with the flag false.
        PhotoViewModel.savePhoto(photo, getActivity(), false);
    }

    /**
     * Matches the storage permission request to its result in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_EXTERNAL_MEDIA = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE_EXTERNAL_MEDIA) {
            // Only the first result is checked because only one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showShareAlertDialog(mPhoto);
            }
        }
    }

    private Boolean checkExternalMediaPermissions() {
        // onClick shares at once only on a true result. Otherwise the grant arrives later through
        // onRequestPermissionsResult with this request code.
        return Permissions.requestPermissionsFromFragment(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CODE_EXTERNAL_MEDIA, R.string.storage_permission_title, R.string.storage_permisson_description);
    }

    private void showHashtag(final int position) {
        // position indexes mPhoto.hashtagsArray(). Members get the hashtag screen with its URL, id
        // and object as extras. Non-members only get a toast.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Hashtag hashtag = (Hashtag) mPhoto.hashtagsArray().get(position);
        if (hashtag.isMember(ParseUser.getCurrentUser())) {
            Intent hashtagIntent = new Intent(activity, HashtagActivity.class);
            hashtagIntent.putExtra("URL", "sybevex://hashtag/#" + hashtag.getObjectId());
            hashtagIntent.putExtra("ID", hashtag.getObjectId());
            hashtagIntent.putExtra("GROUP", hashtag);
            activity.startActivity(hashtagIntent);
        } else {
            Toast.makeText(activity, R.string.not_member, Toast.LENGTH_LONG).show();
        }
    }

    private void sendCommentButtonPressed() {
        // Empty text does nothing, so the send button cannot post a blank comment.
        Editable text = commentField.getText();
        if (text != null) {
            String str = text.toString();
            if (str.length() == 0) {
                Task.forResult(null);
                return;
            }

            sendComment(str, mPhoto);
        }
    }

    private void sendComment(final String commentStr, final Photo photo) {
        // The host must be a SybevexActivity, because of the cast. A post without an object id, or
        // an empty comment, is dropped before any UI change.
        final SybevexActivity activity = (SybevexActivity) getActivity();
        if (activity == null) {
            return;
        }
        String photoId = photo.getObjectId();
        if (photoId == null || commentStr == null || commentStr.length() == 0) {
            return;
        }

        // Input is locked and the progress bar is shown while the comment is being created. Both
        // paths below restore the field, the button and the accent colour.
        commentField.setEnabled(false);
        commentSend.setEnabled(false);
        commentSend.setTextColor(activity.getResources().getColor(android.R.color.white));
        commentProgress.setVisibility(View.VISIBLE);

        // Both callbacks move to the UI thread through the activity captured at call time. On
        // success, the comments are first redrawn from the old mPhoto, and fetchPhotoData then
        // brings in the new comment and redraws again.
        BackendComments backendComments = new BackendComments(activity);
        backendComments.createComment(commentStr, photoId, new CallbackObject<Comment>() {
            @Override
            public void onSuccess(Comment object) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commentField.setText("");
                        commentField.setEnabled(true);
                        commentField.clearFocus();
                        commentSend.setEnabled(true);
                        commentSend.setTextColor(activity.getResources().getColor(R.color.accent));
                        commentProgress.setVisibility(View.GONE);
                        SybevexActivity.hideKeyboard(activity);
                        PhotoViewModel.configureDisplayComments(activity, commentHolder, mPhoto);
                        fetchPhotoData();
                    }
                });
            }

            @Override
            public void onFailure() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The input comes back with the text kept, so the comment can be sent again.
                        commentField.setEnabled(true);
                        commentSend.setEnabled(true);
                        commentSend.setTextColor(activity.getResources().getColor(R.color.accent));
                        commentProgress.setVisibility(View.GONE);
                        Toast.makeText(activity, activity.getResources().getString(R.string.login_general_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showCommentView() {
        // Reached only through onClick, when setCommentInput made the field non-focusable. The
        // toast explains why typing is not possible.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean adminOnlyComments = !mPhoto.isCommentAllowed(ParseUser.getCurrentUser());
        if (adminOnlyComments) {
            Toast.makeText(activity, R.string.hashtag_admin_only_comment, Toast.LENGTH_LONG).show();
        }
    }

    private void handleEditPost(final Photo photo) {
        // Web posts cannot be edited here. A post outside a story closes the preview and opens the
        // editor on it. For a story post, the story's photo is queried first and the editor opens
        // on that one. A null result does nothing, and an error shows a toast.
        if (photo.isWebPost()) {
            Toast.makeText(getActivity(), R.string.web_post_edit_only, Toast.LENGTH_LONG).show();
            return;
        }

        // Handle stories...
        if (!photo.isInStory()) {
            getActivity().finish();
            showEditPhoto(photo);
        } else {
            Queries.storyPhotoQuery(photo).getFirstInBackground(new GetCallback<Photo>() {
                @Override
                public void done(Photo object, ParseException e) {
                    if (e == null) {
                        if (object != null) {
                            getActivity().finish();
                            showEditPhoto(object);
                        }
                    } else {
                        Log.e(TAG, e.getMessage());
                        Toast.makeText(getActivity(), R.string.could_not_load_photo, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void handleEditComments(final Photo photo) {
        // The photo is handed over through a static field on CommentActivity rather than as an
        // intent extra, and the activity is started for a result on the host activity.
        Intent intent = new Intent(getActivity(), CommentActivity.class);
        CommentActivity.photo = photo;
        intent.putExtra("origin", 2300);
        getActivity().startActivityForResult(intent, 1600);
    }

    private void handleReportPost(final Photo photo) {
        // As with comments, the photo reaches ReportActivity through a static field set before the
        // launch.
        if (photo != null) {
            ReportActivity.photo = photo;

            Intent photoReportIntent = new Intent(getActivity(), ReportActivity.class);
            getActivity().startActivity(photoReportIntent);
        } else {
            Log.d(TAG, "Something went wrong! Photo == null");
        }
    }

    private void showEditPhoto(Photo photo) {
        // The full story goes to the editor through a static field on LibraryThumbnailFragment.
        // The post type is sent as the enum's ordinal, and the hashtags are copied into an
        // ArrayList for the extra.
        LibraryThumbnailFragment.existingStory = photo.completeStory();

        Intent intent = new Intent(getActivity(), LibraryActivity.class);
        intent.putExtra("storyline", photo.getStoryline());
        intent.putExtra("postType", LibraryActivity.PostType.EDIT.ordinal());
        intent.putExtra("preselected", new ArrayList<>(photo.hashtagsArray()));
        getActivity().startActivity(intent);
    }

    private void handleDeletePhoto(final Photo photo) {
        // Mirrors handleEditPost: web posts are refused, and story posts are resolved to the
        // story's photo before the confirmation is shown.
        if (photo.isWebPost()) {
            Toast.makeText(getActivity(), R.string.web_post_delete_only, Toast.LENGTH_LONG).show();
            return;
        }

        // Handle stories...
        if (!photo.isInStory()) {
            showDeleteDialog(photo);
        } else {
            Queries.storyPhotoQuery(photo).getFirstInBackground(new GetCallback<Photo>() {
                @Override
                public void done(Photo object, ParseException e) {
                    if (e == null) {
                        if (object != null) {
                            showDeleteDialog(object);
                        }
                    } else {
                        Log.e(TAG, e.getMessage());
                        Toast.makeText(getActivity(), R.string.could_not_load_photo, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void showDeleteDialog(final Photo photo) {
        // A confirmation dialog. The null negative listener means Cancel only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.Base_Theme_AppCompat_Light_Dialog);
        alert.setTitle(R.string.post_delete_title);
        alert.setMessage(R.string.post_delete_body);
        alert.setPositiveButton(R.string.post_delete_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The continuation runs on the UI thread whether or not the delete succeeded. A
                // failure is shown and the preview stays open. Otherwise it clears the cached
                // activities result so lists reload, then closes the preview.
                Requests.deletePhoto(photo).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        if (task.isFaulted()) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), task.getError().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                            return null;
                        }
                        Queries.activitiesAll().clearCachedResult();
                        getActivity().finish();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    private void showMoreAlertDialog(final Photo photo) {
        // The menu depends on the user. The creator gets edit comments, edit and delete. An admin
        // or owner who is not the creator gets edit comments, delete and report. Everyone else
        // gets report only.
        if (photo == null) {
            return;
        }

        final String editCommentsString = getActivity().getString(R.string.dialog_edit_comments);
        final String editPostString = getActivity().getString(R.string.dialog_edit);
        final String deletePostString = getActivity().getString(R.string.dialog_delete);
        final String reportPostString = getActivity().getString(R.string.dialog_report);

        final List<String> items = new ArrayList<>();
        if (photo.createdBy() != null && photo.createdBy().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
            items.add(editCommentsString);
            items.add(editPostString);
            items.add(deletePostString);
        } else if (photo.isAdminOrOwner(ParseUser.getCurrentUser())) {
            items.add(editCommentsString);
            items.add(deletePostString);
            items.add(reportPostString);
        } else {
            items.add(reportPostString);
        }

        showAlertDialog(getActivity().getString(R.string.dialog_more), items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen row is matched by comparing its localized label, so the four labels
                // must differ from one another.
                String item = items.get(position);
                if (item.equals(editPostString)) {
                    handleEditPost(photo);
                } else if (item.equals(editCommentsString)) {
                    handleEditComments(photo);
                } else if (item.equals(reportPostString)) {
                    handleReportPost(photo);
                } else if (item.equals(deletePostString)) {
                    handleDeletePhoto(photo);
                }
            }
        });
    }

    // MARK: Util
    private void showAlertDialog(String title, List<String> items, final AdapterView.OnItemClickListener listener) {
        ListView listView = createListView(items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
                dialog.dismiss();
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.dialog);
        alert.setTitle(title);
        alert.setView(listView);
        alert.setNegativeButton(getActivity().getString(R.string.cancel), null);

        dialog = alert.show();
    }

    /**
     * Builds the plain list shown inside showAlertDialog's dialogs. Each row uses the platform's
     * one-line item layout, and getView recolours every row's text with the accent colour.
     */
    private ListView createListView(List<String> items, AdapterView.OnItemClickListener clickListener) {
        ListView listView = new ListView(getActivity());
        ListAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView)super.getView(position, convertView, parent);
                textView.setTextColor(getActivity().getResources().getColor(R.color.accent));
                return textView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(clickListener);
        return listView;
    }

}
