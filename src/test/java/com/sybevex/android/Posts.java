package com.sybevex.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.sybevex.android.extra.GoogleTranslateController;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.ui.photo.ImagePreviewActivity;
import com.sybevex.android.ui.photo.PhotoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The feed tests' data on the local Parse server, made with the master key as other users and the
 * web would make it (users, groups, posts with image files, stories), and reading a feed row.
 */
final class Posts {
    private Posts() {}

    /** What one process start of the app begins with (the tests share one JVM). */
    static void freshProcess() {
        Sybevex.isRunning = false;
        PhotoProvider.Companion.clear();
        SybevexUser.clear();
        GoogleTranslateController.setCurrentTranslationLanguageCode(null);
        GoogleTranslateController.clearTranslationCache();
        ImagePreviewActivity.headerFooterVisable = true;
    }

    /** Waits, idling the main looper, until the check (which may ask the servers) holds. */
    static void eventually(Callable<Boolean> check) throws Exception {
        Looping.until(() -> {
            try {
                return check.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Starts the app at Splash and answers the controller of the main screen it opens. */
    static ActivityController<MainActivity> startMain() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Screens.nextIntent()).setup();
        Looping.until(() -> true);
        return main;
    }

    static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    static JSONObject pointer(String className, String id) throws Exception {
        return json("{}").put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    static JSONObject user(String id) throws Exception { return pointer("_User", id); }

    /** Another user, made on Parse without logging in; answers the objectId. */
    static String otherUser(String firstName, String lastName) throws Exception {
        String email = (firstName + "." + System.nanoTime() + "@example.com").toLowerCase();
        JSONObject body = json("{}").put("username", email).put("email", email).put("password", "password-1")
                .put("firstName", firstName).put("lastName", lastName).put("name", firstName + " " + lastName);
        JSONObject created = json(LocalServers.parse("POST", "/users", body.toString()));
        EMAILS.put(created.getString("objectId"), email);
        return created.getString("objectId");
    }

    private static final Map<String, String> EMAILS = new HashMap<>();

    /** Another user's app gets its first home feed page (cloud function feed, as that user). */
    static void feedServedTo(String userId) throws Exception {
        JSONObject login = json(LocalServers.parse("POST", "/login",
                json("{}").put("username", EMAILS.get(userId)).put("password", "password-1").toString()));
        call("functions/feed", RequestBody.create("{\"skip\":0}", MediaType.parse("application/json")), login.getString("sessionToken"));
    }

    /** POST to the Parse server as the session's user, or with the master key. */
    private static JSONObject call(String path, RequestBody body, String session) throws Exception {
        Request.Builder request = new Request.Builder().url("http://localhost:1337/parse/" + path).post(body)
                .header("X-Parse-Application-Id", "sybevex").header("X-Parse-Client-Key", "sybevex-client-key");
        if (session == null) request.header("X-Parse-Master-Key", LocalServers.MASTER_KEY);
        else request.header("X-Parse-Session-Token", session);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            String answer = response.body().string();
            if (!response.isSuccessful()) throw new AssertionError(path + ": " + answer);
            return json(answer);
        }
    }

    /** A group owned by owner with the other members; answers its objectId. */
    static String group(String name, String owner, String... members) throws Exception {
        JSONArray shared = new JSONArray();
        for (String member : members) shared.put(user(member));
        JSONObject body = json("{}").put("name", name).put("createdBy", user(owner))
                .put("admins", new JSONArray()).put("sharedWith", shared);
        return json(LocalServers.parse("POST", "/classes/Hashtag", body.toString())).getString("objectId");
    }

    /** A blue PNG uploaded to Parse files: the File value a Photo holds. */
    static JSONObject image() throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return file("image.png", png.toByteArray(), "image/png");
    }

    /** A few bytes as an mp4 file (the player stand-in only takes its URL). */
    static JSONObject video() throws Exception {
        return file("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, "video/mp4");
    }

    static JSONObject file(String name, byte[] bytes, String type) throws Exception {
        JSONObject saved = call("files/" + name, RequestBody.create(bytes, MediaType.parse(type)), null);
        return json("{}").put("__type", "File").put("name", saved.getString("name")).put("url", saved.getString("url"));
    }

    /** A photo post by author in the groups, with more fields as JSON; answers its objectId. */
    static String photo(String author, List<String> groups, String fields) throws Exception {
        JSONObject body = post(json(fields == null ? "{}" : fields), author, groups, image());
        return json(LocalServers.parse("POST", "/classes/Photo", body.toString())).getString("objectId");
    }

    static String photo(String author, String group, String fields) throws Exception {
        return photo(author, Collections.singletonList(group), fields);
    }

    private static JSONObject post(JSONObject body, String author, List<String> groups, JSONObject image) throws Exception {
        JSONArray hashtags = new JSONArray();
        for (String group : groups) hashtags.put(pointer("Hashtag", group));
        if (!body.has("inStory")) body.put("inStory", false);
        return body.put("createdBy", user(author)).put("hashtagsArray", hashtags)
                .put("imageFile", image).put("thumbnailFile", image).put("originalFile", image);
    }

    /** count posts "post 1".. by author in the group, made in batches of 50. */
    static void photos(String author, String group, int count) throws Exception {
        JSONObject image = image();
        for (int done = 0; done < count; ) {
            JSONArray requests = new JSONArray();
            for (int i = 0; i < 50 && done < count; i++, done++) {
                JSONObject body = post(json("{}").put("comment", "post " + (done + 1)), author, Collections.singletonList(group), image);
                requests.put(json("{}").put("method", "POST").put("path", "/parse/classes/Photo").put("body", body));
            }
            LocalServers.parse("POST", "/batch", json("{}").put("requests", requests).toString());
        }
    }

    /** A story: a head post whose `story` holds count more photos (inStory), all in the group. */
    static String story(String author, String group, int count, String fields) throws Exception {
        JSONArray story = new JSONArray();
        for (int i = 0; i < count; i++) {
            story.put(pointer("Photo", photo(author, group, "{\"inStory\":true,\"comment\":\"photo " + (i + 2) + "\"}")));
        }
        JSONObject body = json(fields == null ? "{}" : fields).put("story", story);
        return photo(author, group, body.toString());
    }

    static JSONObject get(String className, String id) throws Exception {
        return json(LocalServers.parse("GET", "/classes/" + className + "/" + id, null));
    }

    static JSONArray find(String className, String where) throws Exception {
        return json(LocalServers.parse("GET", "/classes/" + className + "?where="
                + java.net.URLEncoder.encode(where, "UTF-8"), null)).getJSONArray("results");
    }

    /** The feed's RecyclerView. */
    static RecyclerView feed(Activity main) { return main.findViewById(R.id.recyclerView); }

    static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The row of the list at position, bound. */
    static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("no row " + position);
        return holder.itemView;
    }

    static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /** Taps the item with the text in a list of the dialog shown last (a chooser or "More"). */
    static void choose(String item) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("no dialog shown");
        ListView list = listIn(dialog.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Looping.until(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    static void press(int button) throws Exception {
        Screens.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    /** Every text shown in a view group, joined by newlines. */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
