package com.sybevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Driving the app's real screens in a test as a user does: start at Splash, tap views, follow the
 * screens they open, hand results back. Every start the app makes is seen by the application, so
 * a screen opened from a fragment, a dialog or a callback is found too.
 */
public final class Screens {
    private Screens() {}

    private static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Starts the app at Splash and returns the screen it routes to (Welcome or Main), resumed. */
    public static Activity startApp() throws Exception {
        return next(Robolectric.buildActivity(Splash.class).setup().get());
    }

    /** Waits for the next screen the app starts, then creates and resumes it with its intent. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = nextIntent();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        Looping.until(() -> true);
        return screen;
    }

    /** Like {@link #next(Activity)}, checking that the screen is of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Activity screen = next(from);
        if (!type.isInstance(screen)) throw new AssertionError("expected " + type.getName() + ", opened " + screen.getClass().getName());
        return type.cast(screen);
    }

    /** Waits until the app starts a screen and returns its intent (the screen is not created). */
    public static Intent nextIntent() throws Exception {
        Looping.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Taps the view with the id and lets the main looper run what it started. */
    public static void click(Activity screen, int id) throws Exception {
        click(screen.findViewById(id));
    }

    public static void click(View view) throws Exception {
        if (view == null) throw new AssertionError("no such view");
        view.performClick();
        Looping.until(() -> true);
    }

    /**
     * Hands the result a finished child screen set back to the screen that started it for a
     * result, as the system does.
     */
    public static void returnResult(Activity child, Activity parent) throws Exception {
        Looping.until(child::isFinishing);
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        Looping.until(() -> true);
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Waits until the app shows an alert (a busy spinner is no alert) and answers it. */
    public static android.app.Dialog alert() throws Exception {
        Looping.until(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && (dialog instanceof androidx.appcompat.app.AlertDialog || dialog instanceof android.app.AlertDialog);
        });
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
