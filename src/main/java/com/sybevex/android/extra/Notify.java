/*
 * Wraps LocalBroadcastManager as an in-process event bus keyed by the string constants below. A
 * receiver added with subscribe gets each later notify call whose key equals the subscribed name,
 * because notify uses the key as the Intent action and subscribe filters on that same action.
 * Extras travel as typed Intent extras built from KeyValue pairs, so receivers read them back with
 * the matching typed getter. A receiver stays registered until unsubscribe is called with the same
 * instance.
 */
package com.sybevex.android.extra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class Notify {
    public static final String TRANSLATE_COMPLETE = "TRANSLATE_COMPLETE";
    public static final String ACCOUNT_UPDATE_USER = "ACCOUNT_UPDATE_USER";
    public static final String DID_COMMENT = "DID_COMMENT";
    public static final String MAIN_SELECT_TAB = "MAIN_SELECT_TAB";
    public static final String MAIN_TAB_EXTRA = "MAIN_TAB_EXTRA";
    public static final String MAIN_UPDATE_NOTIFIER = "MAIN_UPDATE_NOTIFIER";
    public static final String MAIN_ADD_UNREAD = "MAIN_ADD_UNREAD";
    public static final String MAIN_UPDATE_NOTIFIER_EXTRA = "MAIN_UPDATE_NOTIFIER_EXTRA";
    public static final String HOME_RELOAD = "HOME_RELOAD";
    public static final String HASHTAGS_RELOAD = "HASHTAGS_RELOAD";
    public static final String USER_SETTINGS_UPDATED = "USER_SETTINGS_UPDATED";
    public static final String UNREAD_NOTIFICATIONS_UPDATED = "UNREAD_NOTIFICATIONS_UPDATED";
    public static final String PROFILE_PHOTO_UPDATED = "PROFILE_PHOTO_UPDATED";
    public static final String UPLOAD_PROGRESS_END = "UPLOAD_PROGRESS_END";
    public static final String UPLOAD_PROGRESS_UPDATE = "UPLOAD_PROGRESS_UPDATE";
    public static final String PREVIEW_UPDATE = "PREVIEW_UPDATE";
    public static final String UPLOAD_SELECTION_CHANGED = "UPLOAD_SELECTION_CHANGED";

    /**
     * Matches only intents whose action equals name exactly; subscribing one receiver under
     * several names adds one filter per name.
     */
    public static void subscribe(Context context, String name, BroadcastReceiver receiver) {
        BroadcastReceiver mMessageReceiver = receiver;
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
                new IntentFilter(name));

    }

    /**
     * Drops every filter registered for this receiver instance, so it stops hearing all names at
     * once.
     */
    public static void unsubscribe(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * With no pairs passed, data is an empty array rather than null, so the null check only
     * matters when a caller passes null explicitly.
     */
    public static void notify(Context context, String notifyKey, KeyValue... data) {
        Intent intent = new Intent(notifyKey);

        if (data != null){
            for (KeyValue obj: data) {
                // Only Integer, String, Float and Boolean values become extras; a pair with a null
                // value or any other type is dropped without error, and a repeated key keeps the
                // last value.
                if (obj.getValue() instanceof Integer){
                    intent.putExtra(obj.getKey(), (int) obj.getValue());
                }
                else if (obj.getValue() instanceof  String){
                    intent.putExtra(obj.getKey(), (String) obj.getValue());
                }
                else if (obj.getValue() instanceof  Float){
                    intent.putExtra(obj.getKey(), (float) obj.getValue());
                }
                else if (obj.getValue() instanceof  Boolean){
                    intent.putExtra(obj.getKey(), (boolean) obj.getValue());
                }

            }
        }

        // Sent through the local manager only, so the broadcast stays inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
