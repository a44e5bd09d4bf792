package com.sybevex.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sybevex.android.BuildConfig;
import com.sybevex.android.R;
import com.sybevex.android.extra.ImgUtils;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.ProgressManager;
import com.sybevex.android.extra.SybevexFormatStrategy;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.PhotoUploadConfig;
import com.sybevex.android.extra.model.PostTag;
import com.sybevex.android.ui.camera.LibraryActivity;
import com.sybevex.android.ui.camera.MaxSizeTransformation;
import com.sybevex.android.ui.camera.TextPost;

import net.ypresto.androidtranscoder.MediaTranscoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Uploads the media of new posts to S3 and saves the posts as Photo objects on Parse. A picked
 * file starts uploading at once (upload), without showing progress; postPhotos waits for the
 * uploads of a post, shows the request's progress and then saves its photos.
 */
public class Upload {
    public static final String TAG = "UPLOAD";

    private static final String BUCKET = "sybevex-frankfurt-images";
    /**
     * The posted image covers IMAGE_SIZE x IMAGE_SIZE (MaxSizeTransformation); the thumbnail is a
     * THUMBNAIL_SIZE square.
     */
    private static final int IMAGE_SIZE = 1080;
    private static final int THUMBNAIL_SIZE = 300;
    /**
     * Bits per second of a transcoded video.
     */
    private static final int VIDEO_BITRATE = 2000 * 1000;

    /**
     * The S3 names of one picked file. For images, original is the file as picked; for videos,
     * image and thumbnail come from a frame and are null when no frame could be read.
     */
    static class Files {
        String original;
        String video;
        String image;
        String thumbnail;
    }

    /**
     * The upload of one picked file, or the files an existing photo already has.
     */
    public static class FileUpload {
        private final Photo photo;
        private final String requestId;
        private final List<String> operations;
        private final CancellationTokenSource cancellation = new CancellationTokenSource();
        private Task<Files> task;

        /**
         * The photo's own files: nothing to upload.
         */
        public FileUpload(Photo photo) {
            this.photo = photo;
            this.requestId = null;
            this.operations = new ArrayList<>();
            this.task = Task.forResult(null);
        }

        private FileUpload(String requestId, List<String> operations) {
            this.photo = null;
            this.requestId = requestId;
            this.operations = operations;
        }

        public Photo getPhoto() {
            return photo;
        }

        /**
         * Stops the transfers and takes their share out of the request's progress.
         */
        public void cancel() {
            cancellation.cancel();
            for (String operation : operations) {
                ProgressManager.sharedInstance.removeRequestOperation(requestId, operation);
            }
        }

        /**
         * Completes with the uploaded names, or with null for an existing photo's files.
         */
        Task<Files> getTask() {
            return task;
        }
    }

    /**
     * Starts uploading the file at uri (a file Uri) as part of request requestId. mediaType is a
     * MediaStore.Files.FileColumns media type. Each of its three transfers is one operation of the
     * request in ProgressManager.
     */
    public static FileUpload upload(Context context, Uri uri, final int mediaType, final String requestId) {
        final Context appContext = context.getApplicationContext();
        final File source = new File(uri.getPath());
        final boolean video = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

        // original or video, image, thumbnail
        final List<String> operations = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String operation = UUID.randomUUID().toString();
            operations.add(operation);
            ProgressManager.sharedInstance.addRequestOperation(requestId, operation);
        }

        final FileUpload fileUpload = new FileUpload(requestId, operations);
        final String baseName = "sybevex-" + UUID.randomUUID().toString();

        Task<File> posted = video ? transcode(source, new File(appContext.getCacheDir(), baseName + extension(source)))
                : Task.forResult(source);
        fileUpload.task = posted.onSuccess(new Continuation<File, File[]>() {
            @Override
            public File[] then(Task<File> task) throws Exception {
                File image = null;
                File thumbnail = null;
                try {
                    image = writeJpeg(appContext, Glide.with(appContext)
                            .asBitmap()
                            .load(source)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(new MaxSizeTransformation())
                            .submit(IMAGE_SIZE, IMAGE_SIZE)
                            .get(), ImgUtils.JPEG_HIGH_QUALITY);
                    thumbnail = writeJpeg(appContext, Glide.with(appContext)
                            .asBitmap()
                            .load(source)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .centerCrop()
                            .submit(THUMBNAIL_SIZE, THUMBNAIL_SIZE)
                            .get(), ImgUtils.JPEG_MEDIUM_QUALITY);
                } catch (Exception e) {
                    // An image that can't be decoded can't be posted; a video still can.
                    if (!video) {
                        throw e;
                    }
                    Log.w(TAG, "No frame of " + source, e);
                }
                return new File[]{task.getResult(), image, thumbnail};
            }
        }, Task.BACKGROUND_EXECUTOR).onSuccessTask(new Continuation<File[], Task<Files>>() {
            @Override
            public Task<Files> then(Task<File[]> task) {
                final File[] files = task.getResult();
                final String[] names = new String[]{
                        baseName + (video ? "" : "-original") + extension(source),
                        baseName + ".jpg",
                        baseName + "-thumbnail.jpg"
                };
                List<Task<String>> transfers = new ArrayList<>();
                for (int i = 0; i < files.length && !fileUpload.cancellation.getToken().isCancellationRequested(); i++) {
                    if (files[i] == null) {
                        ProgressManager.sharedInstance.updateOperationProgress(operations.get(i), 1.0);
                        names[i] = null;
                        continue;
                    }
                    transfers.add(S3.upload(appContext, names[i], files[i], requestId, operations.get(i),
                            fileUpload.cancellation.getToken()));
                }
                return Task.whenAll(transfers).continueWithTask(new Continuation<Void, Task<Files>>() {
                    @Override
                    public Task<Files> then(Task<Void> task) {
                        // The made JPEGs and a transcoded video are only needed until uploaded.
                        for (int i = 0; i < files.length; i++) {
                            if (files[i] != null && files[i] != source) {
                                //noinspection ResultOfMethodCallIgnored
                                files[i].delete();
                            }
                        }
                        if (task.isFaulted()) {
                            return Task.forError(task.getError());
                        }
                        if (task.isCancelled() || fileUpload.cancellation.getToken().isCancellationRequested()) {
                            return Task.cancelled();
                        }
                        Files uploaded = new Files();
                        if (video) {
                            uploaded.video = names[0];
                        } else {
                            uploaded.original = names[0];
                        }
                        uploaded.image = names[1];
                        uploaded.thumbnail = names[2];
                        return Task.forResult(uploaded);
                    }
                });
            }
        });

        return fileUpload;
    }

    /**
     * The video as posted: transcoded (SybevexFormatStrategy, at most 720p) into target, or the
     * picked file itself when the transcoder can't.
     */
    private static Task<File> transcode(final File source, final File target) {
        final TaskCompletionSource<File> result = new TaskCompletionSource<>();
        try {
            MediaTranscoder.getInstance().transcodeVideo(source.getPath(), target.getPath(),
                    new SybevexFormatStrategy(VIDEO_BITRATE, SybevexFormatStrategy.Resolution.SEVEN_TWENTY),
                    new MediaTranscoder.Listener() {
                        @Override
                        public void onTranscodeProgress(double progress) {
                        }

                        @Override
                        public void onTranscodeCompleted() {
                            result.trySetResult(target);
                        }

                        @Override
                        public void onTranscodeCanceled() {
                            result.trySetResult(source);
                        }

                        @Override
                        public void onTranscodeFailed(Exception exception) {
                            Log.w(TAG, "Posting " + source + " as it is", exception);
                            result.trySetResult(source);
                        }
                    });
        } catch (IOException e) {
            result.trySetResult(source);
        }
        return result.getTask();
    }

    /**
     * Saves the post once its uploads are done: one Photo per config, the first one holding the
     * others as its story. existingStory is the post being edited or added to (null for a new
     * post); in EDIT its photos that are no longer in configs are deleted. Progress and the result
     * are shown through ProgressManager under requestId.
     */
    public static void postPhotos(Context context,
                                  final List<Photo> existingStory,
                                  final List<PhotoUploadConfig> configs,
                                  final String requestId,
                                  final int postType) {
        final Context appContext = context.getApplicationContext();

        ProgressManager.sharedInstance.startDisplayRequest(requestId);
        ProgressManager.sharedInstance.updateNotificationForRequest(appContext, requestId);

        List<Task<Files>> uploads = new ArrayList<>();
        for (PhotoUploadConfig config : configs) {
            if (config.getUpload() != null) {
                uploads.add(config.getUpload().getTask());
            }
        }

        final boolean draft = isDraft(configs);

        Task.whenAll(uploads).onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                return savePost(appContext, existingStory, configs, postType);
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                boolean success = !task.isFaulted() && !task.isCancelled();
                if (task.isFaulted()) {
                    Log.e(TAG, "Posting failed", task.getError());
                }
                int text = !success ? R.string.camera_upload_failed
                        : draft ? R.string.camera_upload_draft : R.string.camera_upload_done;
                ProgressManager.sharedInstance.finalizeNotificationForRequest(appContext, requestId,
                        appContext.getString(text), success);
                ProgressManager.sharedInstance.endDisplayRequest(requestId);
                if (success) {
                    Notify.notify(appContext, Notify.HOME_RELOAD);
                    Notify.notify(appContext, Notify.HASHTAGS_RELOAD);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private static Task<Void> savePost(final Context context,
                                       final List<Photo> existingStory,
                                       List<PhotoUploadConfig> configs,
                                       final int postType) throws JSONException {
        boolean add = postType == LibraryActivity.PostType.ADD.ordinal();

        // For EDIT, Send.newPhotos compares the targets with the groups the photos had before.
        final List<Photo> before = new ArrayList<>();
        if (postType == LibraryActivity.PostType.EDIT.ordinal() && existingStory != null) {
            for (Photo photo : existingStory) {
                Photo previous = new Photo();
                List<Hashtag> hashtags = photo.hashtagsArray();
                previous.put(Photo.HASHTAGS_ARRAY, hashtags != null ? new ArrayList<>(hashtags) : new ArrayList<Hashtag>());
                before.add(previous);
            }
        }

        final List<Photo> photos = new ArrayList<>();
        List<Hashtag> targets = new ArrayList<>();
        for (PhotoUploadConfig config : configs) {
            Photo photo = config.getExisting();
            if (photo == null) {
                photo = new Photo();
                photo.put(Photo.CREATED_BY, ParseUser.getCurrentUser());
            } else if (add) {
                // Adding to a post leaves its photos as they are.
                photos.add(photo);
                continue;
            }
            targets = new ArrayList<>(config.getTargetHashtags());
            photo.put(Photo.HASHTAGS_ARRAY, targets);
            photo.put(Photo.STORYLINE, config.getStoryline());
            photo.put(Photo.COMMENT, config.getCaption());
            photo.put(Photo.TAGS, postTags(config.getTags()));
            if (config.getVideoDuration() != null) {
                photo.put(Photo.VIDEO_DURATION, config.getVideoDuration());
            }

            Files files = config.getUpload() != null ? config.getUpload().getTask().getResult() : null;
            if (files != null) {
                putFile(photo, Photo.IMAGE_FILE, files.image);
                putFile(photo, Photo.THUMBNAIL_FILE, files.thumbnail);
                putFile(photo, Photo.ORIGINAL_FILE, files.original);
                putFile(photo, Photo.VIDEO_FILE, files.video);
                photo.put(Photo.MEDIA_TYPE, files.video != null ? "video" : "image");
            }

            TextPost textPost = config.getTextPost();
            if (textPost != null) {
                photo.put(Photo.MEDIA_TYPE, "text_post");
                photo.put(Photo.TEXT_POST_STRING, textPost.getTextPostString());
                photo.put(Photo.TEXT_POST_COLOR, textPost.getTextPostColor());
                photo.put(Photo.TEXT_POST_SIZE, textPost.getTextPostSize());
            }
            photos.add(photo);
        }

        final List<Photo> removed = new ArrayList<>();
        if (existingStory != null) {
            for (Photo photo : existingStory) {
                if (!photos.contains(photo)) {
                    removed.add(photo);
                }
            }
        }

        if (photos.isEmpty()) {
            return ParseObject.deleteAllInBackground(removed);
        }

        // The first photo heads the post; the others are its story.
        final Photo head = photos.get(0);
        final List<Photo> story = new ArrayList<>(photos.subList(1, photos.size()));
        for (Photo photo : story) {
            photo.put(Photo.IN_STORY, true);
            if (photo.has(Photo.STORY)) {
                photo.remove(Photo.STORY);
            }
        }
        head.put(Photo.IN_STORY, false);
        head.put(Photo.STORY, story);

        final List<Hashtag> notifyHashtags = new ArrayList<>();
        for (Hashtag hashtag : targets) {
            if (!hashtag.isDraft()) {
                notifyHashtags.add(hashtag);
            }
        }

        return ParseObject.saveAllInBackground(story).onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) {
                return head.saveInBackground();
            }
        }).onSuccessTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) {
                return ParseObject.deleteAllInBackground(removed);
            }
        }).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (notifyHashtags.isEmpty()) {
                    return null;
                }
                List<String> photoIds = new ArrayList<>();
                for (Photo photo : photos) {
                    photoIds.add(photo.getObjectId());
                }
                List<Photo> previous = postType == LibraryActivity.PostType.NEW.ordinal() ? null
                        : postType == LibraryActivity.PostType.ADD.ordinal() ? existingStory : before;
                // The post is saved; failing notifications don't undo it.
                try {
                    Send.newPhotos(context, previous, photoIds, notifyHashtags, postType);
                } catch (Exception e) {
                    Log.e(TAG, "Notifying the groups failed", e);
                }
                return null;
            }
        });
    }

    /**
     * A post goes to drafts when its only target is the draft group.
     */
    private static boolean isDraft(List<PhotoUploadConfig> configs) {
        if (configs.isEmpty()) {
            return false;
        }
        Collection<Hashtag> targets = configs.get(0).getTargetHashtags();
        return targets != null && targets.size() == 1 && targets.iterator().next().isDraft();
    }

    private static List<PostTag> postTags(List<String> tagIds) {
        List<PostTag> tags = new ArrayList<>();
        if (tagIds != null) {
            for (String tagId : tagIds) {
                tags.add(ParseObject.createWithoutData(PostTag.class, tagId));
            }
        }
        return tags;
    }

    /**
     * Points the field at an uploaded S3 object as a Parse file of that name: the server's file
     * storage is the same bucket. A null name removes the field.
     */
    private static void putFile(Photo photo, String key, String name) throws JSONException {
        if (name == null) {
            if (photo.has(key)) {
                photo.remove(key);
            }
            return;
        }
        String url = BuildConfig.S3_ENDPOINT != null && !BuildConfig.S3_ENDPOINT.isEmpty()
                ? BuildConfig.S3_ENDPOINT + "/" + BUCKET + "/" + name
                : "https://" + BUCKET + ".s3.eu-central-1.amazonaws.com/" + name;
        JSONObject file = new JSONObject();
        file.put("__type", "File");
        file.put("name", name);
        file.put("url", url);
        photo.put(key, file);
    }

    private static File writeJpeg(Context context, Bitmap bitmap, int quality) throws IOException {
        File file = File.createTempFile("upload", ".jpg", context.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file;
    }

    /**
     * ".mp4" for "clip.mp4", "" for a name without one.
     */
    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot);
    }
}
