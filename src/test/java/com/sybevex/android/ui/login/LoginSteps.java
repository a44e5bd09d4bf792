package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseUser;
import com.sybevex.android.LocalServers;
import com.sybevex.android.Looping;
import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.account.AccountActivity;
import com.sybevex.android.ui.camera.CaptureActivity;
import com.sybevex.android.ui.camera.EditPhotoActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Steps the login and account tests share. */
public final class LoginSteps {
    private LoginSteps() {}

    /**
     * Waits for the current user's fetch that the open screen started: Parse runs one object's
     * fetches in turn, so this one ends after it, and the screen's callback has run.
     */
    public static void awaitUserFetch() throws Exception {
        Looping.await(ParseUser.getCurrentUser().fetchInBackground());
    }

    /** From the app's start (a user logged in): Main, the groups tab, its toolbar's account button. */
    public static AccountActivity accountScreen() throws Exception {
        Activity main = Screens.startApp();
        Screens.click(main, R.id.tab_hashtags);
        Screens.click(main, R.id.toolbar_settings);
        AccountActivity account = Screens.next(main, AccountActivity.class);
        awaitUserFetch();
        return account;
    }

    /** A user who signed up with a password ("password-1") and logged out again. */
    static ParseUser passwordUser(String firstName, String lastName) throws Exception {
        ParseUser user = LocalServers.signUp(firstName, lastName);
        ParseUser.logOut();
        return user;
    }

    /** From the app's start: Welcome, Log in, then the e-mail screen with the address typed. */
    static LoginEmailActivity emailScreen(String email) throws Exception {
        Activity welcome = Screens.startApp();
        Screens.click(welcome, R.id.login_button);
        Activity login = Screens.next(welcome, LoginActivity.class);
        Screens.click(login, R.id.loginEmailButton);
        LoginEmailActivity screen = Screens.next(login, LoginEmailActivity.class);
        type(screen, R.id.login_email_edit_text, email);
        return screen;
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * Taps the view that offers a new profile photo, chooses "from the library", plays the system
     * picker handing back a picture, saves it unchanged in the edit screen and hands the result
     * back to the screen, as the system does.
     */
    public static void choosePhoto(Activity screen, int id) throws Exception {
        Screens.click(screen, id);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(1);
        Looping.until(() -> true);
        CaptureActivity capture = Screens.next(screen, CaptureActivity.class);
        Intent picker = Screens.nextIntent();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        File picture = new File(screen.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(capture).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Looping.until(() -> true);
        EditPhotoActivity edit = Screens.next(capture, EditPhotoActivity.class);
        Screens.click(edit, R.id.toolbar_right);
        Looping.until(edit::isFinishing);
        Screens.returnResult(edit, capture);
        Screens.returnResult(capture, screen);
    }

    /** Waits until the user stored on Parse has a value at the key containing the text, answers it. */
    public static JSONObject storedUser(String userId, String key, String text) throws Exception {
        JSONObject[] stored = new JSONObject[1];
        Looping.until(() -> {
            try {
                stored[0] = new JSONObject(LocalServers.parse("GET", "/users/" + userId, null));
                return stored[0].has(key) && stored[0].get(key).toString().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
        return stored[0];
    }

    /** Waits for the mail (RUN_DIR/mail.jsonl) sent to the address and answers its text. */
    static String mailTo(String address) throws Exception {
        File mails = new File(LocalServers.runDir(), "mail.jsonl");
        String[] text = new String[1];
        Looping.until(() -> {
            try {
                for (String line : Files.readAllLines(mails.toPath())) {
                    JSONObject mail = new JSONObject(line);
                    if (address.equals(mail.optString("to"))) text[0] = mail.getString("text");
                }
            } catch (Exception e) {
                return false;
            }
            return text[0] != null;
        });
        return text[0];
    }

    /** Waits for the dialog the screen shows and taps its positive button. */
    public static void confirmDialog() throws Exception {
        Screens.click(((AlertDialog) Screens.alert()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    public interface Step { void run() throws Exception; }

    /** Takes the step, waits for the toast it shows and answers its text. */
    public static String toastAfter(Step step) throws Exception {
        ShadowToast.reset();
        step.run();
        Looping.until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
