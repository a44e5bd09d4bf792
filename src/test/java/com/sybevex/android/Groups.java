package com.sybevex.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The group tests' helpers: other users and groups made on the local Parse server with the
 * master key, what Parse stored, the groups tab of the main screen and the views it shows.
 */
final class Groups {
    private Groups() {}

    // The word with letters that no earlier run used (names a search must find only now).
    static String unique(String word) {
        StringBuilder letters = new StringBuilder(word);
        for (long n = System.nanoTime(); n > 0; n /= 26) letters.append((char) ('a' + n % 26));
        return letters.toString();
    }

    // A user made on Parse by someone else (not logged in here); answers its objectId.
    static String user(String firstName, String lastName) throws Exception {
        String email = (firstName + "." + System.nanoTime() + "@example.com").toLowerCase();
        JSONObject user = new JSONObject().put("username", email).put("email", email).put("password", "password-1")
                .put("firstName", firstName).put("lastName", lastName).put("name", firstName + " " + lastName);
        String id = new JSONObject(LocalServers.parse("POST", "/users", user.toString())).getString("objectId");
        usernames.put(id, email);
        return id;
    }

    private static final java.util.Map<String, String> usernames = new java.util.HashMap<>();

    /** As that user, has the backend make an invite link to the group (as the invite screen does). */
    static String inviteLink(String userId, String groupId) throws Exception {
        String body = "{\"data\":{\"type\":\"invites.create\",\"attributes\":{\"shareMethod\":\"link\",\"groupParseId\":\"" + groupId + "\"}}}";
        String session = new JSONObject(LocalServers.parse("GET", "/login?password=password-1&username=" + usernames.get(userId), null)).getString("sessionToken");
        return new JSONObject(LocalServers.api(session, "POST", "/api/invites/v1/invites", body))
                .getJSONObject("data").getJSONObject("attributes").getString("url");
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    static JSONArray users(String... ids) throws Exception {
        JSONArray array = new JSONArray();
        for (String id : ids) array.put(pointer("_User", id));
        return array;
    }

    // A group on Parse with its owner and members (sharedWith); answers its objectId.
    static String group(String name, String ownerId, String... memberIds) throws Exception {
        JSONObject group = new JSONObject().put("name", name).put("createdBy", pointer("_User", ownerId)).put("sharedWith", users(memberIds));
        return new JSONObject(LocalServers.parse("POST", "/classes/Hashtag", group.toString())).getString("objectId");
    }

    // A small JPEG picture of one colour.
    static byte[] jpeg(java.awt.Color colour) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 40, 40);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    // A photo posted by the user to the groups; answers its objectId.
    static String photo(String userId, String... groupIds) throws Exception {
        JSONArray groups = new JSONArray();
        for (String id : groupIds) groups.put(pointer("Hashtag", id));
        okhttp3.Request upload = new okhttp3.Request.Builder().url("http://localhost:1337/parse/files/photo.jpg")
                .header("X-Parse-Application-Id", "sybevex").header("X-Parse-Master-Key", LocalServers.MASTER_KEY)
                .post(okhttp3.RequestBody.create(jpeg(java.awt.Color.ORANGE), okhttp3.MediaType.parse("image/jpeg"))).build();
        JSONObject file;
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(upload).execute()) {
            file = new JSONObject(response.body().string()).put("__type", "File");
        }
        JSONObject photo = new JSONObject().put("createdBy", pointer("_User", userId)).put("hashtagsArray", groups)
                .put("imageFile", file).put("thumbnailFile", file).put("comment", "").put("inStory", false);
        return new JSONObject(LocalServers.parse("POST", "/classes/Photo", photo.toString())).getString("objectId");
    }

    // A stored object as Parse has it now.
    static JSONObject stored(String className, String objectId) {
        try {
            return new JSONObject(LocalServers.parse("GET", "/classes/" + className + "/" + objectId, null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // The objectIds in a stored array of pointers (empty when the field is missing).
    static List<String> ids(JSONObject object, String field) {
        List<String> ids = new ArrayList<>();
        JSONArray array = object.optJSONArray(field);
        for (int i = 0; array != null && i < array.length(); i++) ids.add(array.optJSONObject(i).optString("objectId"));
        return ids;
    }

    // Stored objects of a class matching a where clause (JSON).
    static JSONArray find(String className, String where) throws Exception {
        String query = "where=" + java.net.URLEncoder.encode(where, "UTF-8");
        return new JSONObject(LocalServers.parse("GET", "/classes/" + className + "?" + query, null)).getJSONArray("results");
    }

    // Lines of RUN_DIR/mail.jsonl or push.jsonl that contain each of the texts.
    static List<JSONObject> recorded(String file, String... texts) {
        List<JSONObject> lines = new ArrayList<>();
        File f = new File(LocalServers.runDir(), file);
        if (!f.exists()) return lines;
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            for (String line; (line = reader.readLine()) != null; ) {
                boolean all = true;
                for (String text : texts) all &= line.contains(text);
                if (all) lines.add(new JSONObject(line));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return lines;
    }

    // Starts the app with the current user, opens the groups tab and waits for its list rows.
    static MainActivity groupsTab() throws Exception {
        MainActivity main = (MainActivity) Screens.startApp();
        Screens.click(main, R.id.tab_hashtags);
        ListView list = main.findViewById(R.id.hashtag_list);
        Looping.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return main;
    }

    // From the app's start, opens the group from the groups tab and its add-member screen.
    static com.sybevex.android.ui.hashtags.HashtagAddMemberActivity addMemberScreen(String group) throws Exception {
        MainActivity main = groupsTab();
        clickRow(main, rowOf(main, group));
        Activity screen = Screens.next(main, com.sybevex.android.ui.hashtags.HashtagActivity.class);
        Screens.click(screen, R.id.hashtag_header_add_member);
        return Screens.next(screen, com.sybevex.android.ui.hashtags.HashtagAddMemberActivity.class);
    }

    // From the app's start, opens the group from the groups tab and its settings.
    static com.sybevex.android.ui.hashtags.HashtagSettingsActivity settings(MainActivity main, String group) throws Exception {
        clickRow(main, rowOf(main, group));
        Activity screen = Screens.next(main, com.sybevex.android.ui.hashtags.HashtagActivity.class);
        clickText(screen, "Settings");
        return Screens.next(screen, com.sybevex.android.ui.hashtags.HashtagSettingsActivity.class);
    }

    // Taps the button of the dialog shown last.
    static void confirm(int button) throws Exception {
        Screens.click(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button));
    }

    // Taps the invite row of the add-member screen (the row itself, not its label).
    static void tapInvite(Activity addMember, String label) throws Exception {
        Screens.click((View) shown(addMember.findViewById(R.id.hashtag_add_member_list), label).getParent());
    }

    // A backend table as the backend stand-in stored it (RUN_DIR/backend.json).
    static JSONObject backendTable(String name) throws Exception {
        String json = new String(java.nio.file.Files.readAllBytes(new File(LocalServers.runDir(), "backend.json").toPath()), "UTF-8");
        return new JSONObject(json).optJSONObject(name);
    }

    // The row of the groups list whose texts include the text (bound as the list binds it).
    static int rowOf(MainActivity main, String text) throws Exception {
        ListView list = main.findViewById(R.id.hashtag_list);
        Looping.until(() -> position(list, text) >= 0);
        return position(list, text);
    }

    private static int position(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (withText(row(list, i), text) != null) return i;
        }
        return -1;
    }

    static View row(ListView list, int position) {
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    // Taps a row of the groups list as the list does.
    static void clickRow(MainActivity main, int position) throws Exception {
        ListView list = main.findViewById(R.id.hashtag_list);
        list.performItemClick(row(list, position), position, position);
        Looping.until(() -> true);
    }

    // The first view under root showing exactly this text, or null.
    static TextView withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Lays a view out at a phone's size, as a frame would, so lists bind their rows.
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    // The first view under root of the id that shows the text, laying root out until it does.
    static TextView shown(View root, String text) throws Exception {
        TextView[] found = new TextView[1];
        Looping.until(() -> {
            layOut(root);
            return (found[0] = withText(root, text)) != null;
        });
        return found[0];
    }

    // Taps the view of the screen that shows the text (or the row holding it that takes taps).
    static void clickText(Activity screen, String text) throws Exception {
        View view = withText(screen.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        Screens.click(view);
    }

    static void assertText(String expected, View view) {
        assertEquals(expected, ((TextView) view).getText().toString());
    }
}
