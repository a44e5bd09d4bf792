/*
 * Runs the app's start and records the screen it ends on. start() builds Splash, then for at most
 * five hops waits until the current screen launches another or a second passes, and builds each
 * launched screen from its intent. A screen that launches nothing within that second ends the
 * chain early. waited() keeps a one-second timer in the since field across these waits. The last
 * screen is laid out at 1080 by 1920, drawn into a PNG under target/, and its visible texts are
 * printed in view-tree order.
 */
package com.sybevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on its host, Robolectric (not a test: surefire runs it only when asked, see
 * README): launches Splash, follows the screens it opens until one stays, saves a PNG of that
 * screen in target/ and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        for (int hop = 0; hop < 5; hop++) {
            Activity current = screen;
            // current is a new local on each hop because the lambda needs an effectively final
            // value, while screen is reassigned.
            Looping.until(() -> shadowOf(current).peekNextStartedActivity() != null || waited(current));
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) break;
            // asSubclass throws ClassCastException if the intent names a class that is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // One more second of looping lets the last screen's pending work run before it is drawn;
        // the argument is ignored.
        Looping.until(() -> waited(null));

        View root = screen.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the full frame, so the drawing fills the bitmap of
        // the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The name comes from the final screen's class, e.g. MainActivity gives
        // target/MainActivity.png, replacing an earlier run's file.
        File png = new File("target/" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + screen.getClass().getName() + " -> " + png.getAbsolutePath());
        for (String text : texts) System.out.println("  " + text);
    }

    private long since = 0;

    /** True once a second has passed since first asked, so screens get time to settle. */
    private boolean waited(Activity ignored) {
        // A since of 0 means no wait is running; the first call starts the clock, and later calls
        // measure from it.
        if (since == 0) since = System.currentTimeMillis();
        if (System.currentTimeMillis() - since < 1000) return false;
        since = 0;
        return true;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden texts
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their texts are collected; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
