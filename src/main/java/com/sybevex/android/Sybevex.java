package com.sybevex.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sybevex.android.extra.model.Activities;
import com.sybevex.android.extra.model.Event;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.PostTag;
import com.sybevex.android.extra.model.Report;
import com.sybevex.android.extra.model.Update;

import io.branch.referral.Branch;

/**
 * The application: sets up Parse, time zones, Branch and the notification channels before any
 * screen starts, and holds the state the screens share.
 */
public class Sybevex extends Application {

    /**
     * True while MainActivity is started; pushes then refresh the open screens.
     */
    public static boolean isRunning = false;

    /**
     * Profile photos by the user's objectId.
     */
    public static LruCache<String, Bitmap> authorPhotoCache = new LruCache<>(100);

    @Override
    public void onCreate() {
        super.onCreate();

        AndroidThreeTen.init(this);

        ParseObject.registerSubclass(Hashtag.class);
        ParseObject.registerSubclass(Photo.class);
        ParseObject.registerSubclass(Activities.class);
        ParseObject.registerSubclass(Report.class);
        ParseObject.registerSubclass(PostTag.class);
        ParseObject.registerSubclass(Event.class);
        ParseObject.registerSubclass(Update.class);
        // The local datastore stays off: the queries' cache policies need it off.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        Branch.getAutoInstance(this);

        createNotificationChannels();
    }

    /**
     * NotificationService posts to the channel named by a push's view (the views the app opens
     * from a push), or to "Default".
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        for (String channel : new String[]{"Default", "Schedule.ChildOverview", "Schedule.ChildDate", "Calendar.EventDetails"}) {
            manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Whether the collection holds the user, compared by objectId.
     */
    public static boolean containsUser(java.util.Collection<ParseUser> users, ParseUser user) {
        if (users == null || user == null || user.getObjectId() == null) return false;
        for (ParseUser member : users) {
            if (member != null && user.getObjectId().equals(member.getObjectId())) return true;
        }
        return false;
    }
}
