package com.sybevex.android.ui.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.MainActivity;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.Sybevex;
import com.sybevex.android.extra.DataStore;
import com.sybevex.android.extra.adapter.GroupListDataItem;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.home.HomeFragment;
import com.sybevex.android.ui.photo.PhotoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The new-post tests' helpers: the phone's side of a new post (its photo library, MediaStore, as
 * Robolectric's media provider holds it, and the permissions a user grants), the groups a user
 * posts to (made on the local Parse server as other screens would have), and the way from the
 * main screen's camera button to the library.
 */
final class NewPosts {
    private NewPosts() {}

    /**
     * The phone's media library, with the storage and camera permissions granted, and the app not
     * yet running: tests share one process, so what the app keeps in memory is dropped.
     */
    static void phone() {
        Sybevex.isRunning = false;
        PhotoProvider.Companion.clear();
        DataStore.hashtags.clear();
        SybevexUser.setPostTags(new java.util.ArrayList<>());
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
    }

    /**
     * MediaStore as a phone holds it: Robolectric's media provider, which leaves the media type of
     * what is added to the images or video collection unset where the phone's sets it.
     */
    public static class MediaLibrary extends ContentProvider {
        private final FakeMediaProvider media = new FakeMediaProvider();

        @Override
        public boolean onCreate() {
            media.attachInfo(getContext(), null);
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<String> path = uri.getPathSegments();
            int type = path.contains("images") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : path.contains("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : 0;
            Uri item = media.insert(uri, values);
            ContentValues typed = new ContentValues();
            typed.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
            media.update(item, typed, null, null);
            changed(item);
            return item;
        }

        /** The phone's MediaStore tells observers of the "external" volume of every change. */
        private void changed(Uri uri) {
            getContext().getContentResolver().notifyChange(Uri.parse(uri.toString().replace("/external_primary/", "/external/")), null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return media.query(uri, projection, selection, args, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            int count = media.update(uri, values, selection, args);
            changed(uri);
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return media.delete(uri, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return media.openFile(uri, mode);
        }
    }

    /** A photo in the library: a JPEG of one colour, as the camera app saved it. */
    static Uri photo(String name, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return photo(name, bitmap);
    }

    static Uri photo(String name, Bitmap bitmap) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    /** The phone's camera app, which takes photos and records videos for the app. */
    static void cameraApp() {
        ShadowPackageManager packages = shadowOf(ApplicationProvider.getApplicationContext().getPackageManager());
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "com.example.camera.Capture";
            packages.addResolveInfoForIntent(new Intent(action), camera);
        }
    }

    /**
     * A video in the library, as the camera app records it (duration in ms), whose one track the
     * platform's media extractor reads as H.264 of this size.
     */
    static Uri video(String name, long duration, int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name + ".mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DURATION, duration);
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(("recorded " + name).getBytes());
        }
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(row.getString(0)),
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), new byte[0]);
        }
        return uri;
    }

    /** A group (Hashtag) of the owner, shared with the members; answers its objectId. */
    static String group(String name, ParseUser owner, ParseUser... members) throws Exception {
        JSONArray sharedWith = new JSONArray();
        for (ParseUser member : members) sharedWith.put(pointer("_User", member.getObjectId()));
        JSONObject group = new JSONObject()
                .put("name", name)
                .put("createdBy", pointer("_User", owner.getObjectId()))
                .put("admins", new JSONArray())
                .put("sharedWith", sharedWith);
        return new JSONObject(LocalServers.parse("POST", "/classes/Hashtag", group.toString())).getString("objectId");
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Parse rows of a class matching where (JSON), with the master key. */
    static JSONArray rows(String className, String where) throws Exception {
        String query = "/classes/" + className + "?where=" + java.net.URLEncoder.encode(where, "UTF-8");
        return new JSONObject(LocalServers.parse("GET", query, null)).getJSONArray("results");
    }

    /** The bytes of an object in the local S3 bucket at the file URL, or null when it has none. */
    static byte[] s3(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) return null;
            return connection.getInputStream().readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    /** From the main screen (its groups loaded) through the camera button to the library. */
    static LibraryActivity library(MainActivity main) throws Exception {
        Looping.until(() -> !DataStore.hashtags.isEmpty());
        Screens.click(main, R.id.fab);
        LibraryActivity library = Screens.next(main, LibraryActivity.class);
        GridView grid = library.findViewById(R.id.grid_view_image_select);
        Looping.until(() -> grid.getAdapter() != null);
        return library;
    }

    /** Taps the library's grid cell at position (0 = newest). */
    static void pick(LibraryActivity library, int position) throws Exception {
        GridView grid = library.findViewById(R.id.grid_view_image_select);
        Looping.until(() -> grid.getAdapter().getCount() > position);
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        Looping.until(() -> true);
    }

    /** Taps the row of the target list (TargetFragment) whose group has this name. */
    static void target(LibraryActivity library, String name) throws Exception {
        RecyclerView list = laidOut(library.getSupportFragmentManager().findFragmentById(R.id.target_fragment).getView(), 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            android.widget.TextView title = row.findViewById(R.id.hashtag_select_list_item_title);
            if (title != null ? title.getText().toString().equals(name) : name == null) {
                Screens.click(row);
                return;
            }
        }
        throw new AssertionError("no target row " + name);
    }

    /** Waits (idling the main looper) until the supplier gives something, and answers it. */
    static <T> T await(Callable<T> value) throws Exception {
        Object[] found = new Object[1];
        Looping.until(() -> {
            try {
                return (found[0] = value.call()) != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        @SuppressWarnings("unchecked") T result = (T) found[0];
        return result;
    }

    static JSONObject first(JSONArray rows) throws Exception {
        return rows.length() > 0 ? rows.getJSONObject(0) : null;
    }

    /** The user's post (the head of its story) in the group, or null while there is none. */
    static JSONObject post(ParseUser user, String groupId) throws Exception {
        return first(rows("Photo", new JSONObject()
                .put("createdBy", pointer("_User", user.getObjectId()))
                .put("hashtagsArray", pointer("Hashtag", groupId))
                .put("inStory", false).toString()));
    }

    /** The last push recorded for the user (push.jsonl of the Parse server), or null. */
    static String push(ParseUser user) throws Exception {
        File file = new File(LocalServers.runDir(), "push.jsonl");
        String found = null;
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (line.contains("\"" + user.getObjectId() + "\"")) found = line;
            }
        }
        return found;
    }

    /** Whether the home feed's list holds a row for the post. */
    static boolean feedShows(MainActivity main, String photoId) {
        for (Photo photo : PhotoProvider.Companion.getPhotoProviderHome().getPhotos()) {
            if (photo.getObjectId().equals(photoId)) return feed(main).getAdapter().getItemCount() > 0;
        }
        return false;
    }

    /** The home feed's list, laid out on a 1080 x 1920 screen. */
    static RecyclerView feed(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment && fragment.getView() != null) {
                return laidOut(fragment.getView().findViewById(R.id.recyclerView), 1080, 1920);
            }
        }
        throw new AssertionError("no home feed");
    }

    /** Taps the group in the main screen's list of groups and answers the group's screen. */
    static HashtagActivity openGroup(MainActivity main, String name) throws Exception {
        ListView list = main.findViewById(R.id.hashtag_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            GroupListDataItem item = (GroupListDataItem) list.getAdapter().getItem(i);
            if (item.group != null && name.equals(item.group.name())) {
                list.performItemClick(null, i, i);
                return Screens.next(main, HashtagActivity.class);
            }
        }
        throw new AssertionError("no group " + name);
    }

    /** The view measured and laid out at width x height px, as a screen of that size shows it. */
    @SuppressWarnings("unchecked")
    static <T extends View> T laidOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return (T) view;
    }

    /** The first view of the type in the tree (depth first), optionally with this text. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((android.widget.TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the text into the open dialog's text field and taps its Ok button. */
    static void answerDialog(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(text);
        Screens.click(find(dialog.getWindow().getDecorView(), Button.class, "Ok"));
    }

    /** Taps the thumbnail at index in the library's strip of picked photos (it opens the editor). */
    static Activity editPicked(LibraryActivity library, int index) throws Exception {
        ViewGroup thumbnail = (ViewGroup) ((ViewGroup) library.findViewById(R.id.thumbs_container)).getChildAt(index);
        Screens.click(find(thumbnail, android.widget.ImageView.class, null));
        return Screens.next(library);
    }

    /**
     * On the crop screen (the uCrop stand-in, laid out at 1000 x 800 px), drags the frame's bottom
     * right corner to the image point (x, y), in image pixels of a width x height image.
     */
    static void dragCropCorner(Activity crop, int width, int height, float x, float y) {
        View frame = laidOut(((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1), 1000, 800);
        frame.draw(new Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)));
        float padding = 16 * crop.getResources().getDisplayMetrics().density;
        float scale = Math.min((1000 - 2 * padding) / width, (800 - 2 * padding) / height);
        float left = (1000 - width * scale) / 2, top = (800 - height * scale) / 2;
        long now = android.os.SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left + width * scale, top + height * scale, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, left + x * scale, top + y * scale, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, left + x * scale, top + y * scale, 0));
    }
}
