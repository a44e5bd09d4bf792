/*
 * Customizes Parse push handling: it supplies the notification icons and, after the base class has
 * handled a received or opened push, sends three reload signals through Notify and calls one
 * shared listener. A received push sends the signals only while Sybevex.isRunning is true. An
 * opened push always sends them, and first starts MainActivity when Sybevex.isRunning is false.
 * The listener lives in a static field set through setActivitiesListener, so every receiver
 * instance calls the same one.
 */
package com.sybevex.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;
import com.sybevex.android.extra.KeyValue;
import com.sybevex.android.extra.MyListener;
import com.sybevex.android.extra.Notify;

public class PushReceiver extends ParsePushBroadcastReceiver {
    public static String TAG = "Sybevex.PushReceiver";

    /**
     * Static so that the value given to setActivitiesListener reaches whichever receiver instance
     * handles a push; only one listener is kept at a time.
     */
    private static MyListener.onEventListener pushActivitiesListener;

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.ic_push_icon;
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        // The large icon is decoded from resources and then scaled to the platform's large-icon
        // size; getDimension returns pixels as a float, and the int cast truncates it.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_push_icon_large);

        Resources res = context.getResources();
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        // Passing false as the filter flag scales without bilinear filtering.
        return Bitmap.createScaledBitmap(icon, width, height, false);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // The base class handles the push itself. The refresh signals below are extra and are only
        // sent while Sybevex.isRunning.
        super.onPushReceive(context, intent);
        Log.i(TAG, "Is sybevex running?: " + Sybevex.isRunning);

        if (Sybevex.isRunning) {
            try {
                Log.i(TAG, "MainActivity refreshes kicking up!");

                // The three signals and the listener call share one try block, so an exception in
                // any of them skips the rest and is only printed, never thrown back into the
                // receiver.
                Notify.notify(context, "HOME_RELOAD");
                Notify.notify(context, "HASHTAGS_RELOAD");

                Notify.notify(context, "MAIN_UPDATE_NOTIFIER",
                        KeyValue.create("MAIN_UPDATE_NOTIFIER_EXTRA", true));

                // Activities update
                if (pushActivitiesListener != null) {
                    pushActivitiesListener.onEvent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Not running!");
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        if (!Sybevex.isRunning) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's Context is not an Activity, and
            // startActivity from such a context requires it.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }

        try {
            // Unlike onPushReceive, these signals are sent whether or not Sybevex.isRunning is
            // true.
            Notify.notify(context, "HOME_RELOAD");
            Notify.notify(context, "HASHTAGS_RELOAD");
            Notify.notify(context, "MAIN_UPDATE_NOTIFIER",
                    KeyValue.create("MAIN_UPDATE_NOTIFIER_EXTRA", true));

            // Activities update
            if (pushActivitiesListener != null) {
                pushActivitiesListener.onEvent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the listener calls on later pushes.
     */
    public static void setActivitiesListener(MyListener.onEventListener listener) {
        pushActivitiesListener = listener;
    }
}
