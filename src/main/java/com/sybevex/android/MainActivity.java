/*
 * Hosts the three-tab main screen (hashtags, home feed, notifications) in a ViewPager and sends
 * incoming links and push extras to the matching screens. onCreate builds the pages and registers
 * receivers that select tabs, update the unread badge and drive one progress row per upload;
 * onDestroy unregisters them. Each start checks for a logged-in user and a pending update, then
 * passes the intent's data and any Branch deep link to handleInviteURI, which picks backend,
 * hashtag or photo invite handling by pattern. Invites that arrive without a usable user are
 * stored in the activity preferences before checkUserIsLoggedIn runs. onResume, gated by
 * Sybevex.isRunning, refreshes the Parse user and installation and reloads user settings.
 */
package com.sybevex.android;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import bolts.Continuation;
import bolts.Task;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sybevex.android.extra.DataStore;
import com.sybevex.android.extra.KeyValue;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.Permissions;
import com.sybevex.android.extra.model.Event;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.extra.model.Update;
import com.sybevex.android.network.Fetch;
import com.sybevex.android.network.jsonapi.backend.BackendNotifications;
import com.sybevex.android.network.jsonapi.backend.BackendUserSettings;
import com.sybevex.android.network.jsonapi.backend.CallbackMarkNotificationRead;
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject;
import com.sybevex.android.network.jsonapi.models.notifications.Notification;
import com.sybevex.android.network.jsonapi.models.user.UserSettings;
import com.sybevex.android.ui.account.AccountActivity;
import com.sybevex.android.ui.activities.NotificationsFragment;
import com.sybevex.android.ui.feed.viewer.FeedFragmentCallback;
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapterKt;
import com.sybevex.android.ui.hashtags.HashtagActivity;
import com.sybevex.android.ui.hashtags.HashtagCreateActivity;
import com.sybevex.android.ui.hashtags.Hashtags;
import com.sybevex.android.ui.home.HomeFragment;
import com.sybevex.android.ui.photo.PhotoActivity;
import com.sybevex.android.ui.photo.PhotoViewModel;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moe.banana.jsonapi2.ObjectDocument;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SybevexActivity implements ViewPager.OnPageChangeListener, FeedFragmentCallback {

    static private String TAG = "Ding";

    /**
     * Pager pages in tab order: index 0 hashtags, 1 home, 2 notifications, as filled in onCreate.
     * Tab clicks, onBackPressed and setSelectedTab all rely on these indices.
     */
    private List<Fragment> pages;
    /**
     * Static handles set in onCreate to the fragment manager of the most recently created instance
     * and to that instance itself.
     */
    public static FragmentManager fragmentManager;
    public static SybevexActivity thisActivity;
    private ViewPager mViewPager;
    private HomeFragment homeFragment;
    /**
     * One holder per upload request, in the same order as the rows appended to uploadIndicator.
     * endUploadProgress removes a row by its index in this list, so the list and the children must
     * change together.
     */
    private List<UploadViewHolder> uploadViewHolders = new ArrayList<>();
    private LinearLayout uploadIndicator;


    /**
     * Set while a markNotificationsRead call is in flight, so clearUnreadActivityCounters sends at
     * most one request at a time even when it runs twice for one tab change. Both callbacks clear
     * it.
     */
    private boolean markNotificationsReadLock = false;
    /**
     * Receivers below are registered in onCreate and unregistered in onDestroy. This one selects
     * the tab given in MAIN_TAB_EXTRA; a missing extra reads as 0, the hashtags tab.
     */
    BroadcastReceiver selectedTab = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int tab = intent.getIntExtra("MAIN_TAB_EXTRA", 0);
            setSelectedTab(tab);
        }
    };
    /**
     * Takes a new unread count; a missing extra reads as 0, which hides the badge.
     */
    BroadcastReceiver setUnread = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            int unread = intent.getIntExtra("UNREAD_NOTIFICATIONS_UPDATED", 0);
            setUnreadActivityCounters(unread);
        }
    };
    /**
     * A missing extra reads as false, which hides the badge.
     */
    BroadcastReceiver updateNotifier  = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean show = intent.getBooleanExtra("MAIN_UPDATE_NOTIFIER_EXTRA", false);
            updateNotifier(show);
        }
    };
    /**
     * Each upload is keyed by its "request" string; the first update for an unknown key creates
     * its row, and a missing progress reads as 0.
     */
    BroadcastReceiver uploadProgressUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUploadProgress(intent.getStringExtra("request"), intent.getStringExtra("text"), intent.getIntExtra("progress", 0));
        }
    };
    /**
     * Marks the keyed upload's row as finished and schedules its removal.
     */
    BroadcastReceiver uploadProgressEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            endUploadProgress(intent.getStringExtra("request"), intent.getStringExtra("text"));
        }
    };


    private FloatingActionButton actionButton;
    private LinearLayout tabLayout;
    private TextView tabHashtagsText, tabHomeText, tabActivitiesText, toolbarTitle, notifier;
    private ImageView tabHashtagsImage, tabHomeImage, tabActivitiesImage, toolbarImage;
    private RelativeLayout tabHashtags, tabHome, tabActivities;
    private ImageButton toolbarSettings;

    /**
     * Static, so the count outlives this instance and is shared with any new MainActivity. Only
     * setUnreadActivityCounters and clearUnreadActivityCounters change it.
     */
    private static int unreadActivityCounter = 0;
    /**
     * Photo waiting on the storage permission.
     */
    private Photo photoToShare;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate; LocalBroadcastManager keeps each registered
        // receiver, and these inner receivers hold this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectedTab);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(setUnread);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateNotifier);
        Notify.unsubscribe(this, uploadProgressUpdate);
        Notify.unsubscribe(this, uploadProgressEnd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this instance is not the root of its task, it is asked to finish.
        if (!isTaskRoot()) {
            Log.i(TAG, "Caught by 'isRoot' check.");
            finish();
        }
        // A link in the launch intent is handled at once. When handleInviteURI matches it, the
        // intent data is cleared, so the onStart that follows finds none.
        String invite = getIntent().getDataString();
        if (invite != null) {
            Log.i("Ding onCreate", invite);
            handleInviteURI(invite);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(selectedTab, new IntentFilter("MAIN_SELECT_TAB"));
        LocalBroadcastManager.getInstance(this).registerReceiver(setUnread, new IntentFilter("MAIN_ADD_UNREAD"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateNotifier, new IntentFilter("MAIN_UPDATE_NOTIFIER"));
        // Upload notices come through Notify and are released with Notify.unsubscribe in
        // onDestroy.
        Notify.subscribe(this, "UPLOAD_PROGRESS_UPDATE", uploadProgressUpdate);
        Notify.subscribe(this, "UPLOAD_PROGRESS_END", uploadProgressEnd);

        setContentView(R.layout.main);
        actionButton = findViewById(R.id.fab);
        tabLayout = findViewById(R.id.tabLayout);
        initToolbar();

        thisActivity = this;
        AndroidThreeTen.init(this);
        homeFragment = HomeFragment.Companion.newInstance();
        Hashtags hashtags = Hashtags.newInstance();

        NotificationsFragment notifications = NotificationsFragment.Companion.newInstance();
        uploadIndicator = findViewById(R.id.upload_indicator);

        fragmentManager = getSupportFragmentManager();
        mViewPager = findViewById(R.id.pager);
        pages = new ArrayList<>();
        pages.add(hashtags);
        pages.add(homeFragment);
        pages.add(notifications);

        mViewPager.addOnPageChangeListener(this);
        // A limit of 5 exceeds the three pages, so every page stays alive once created and is not
        // rebuilt on swiping.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setPageMarginDrawable(R.color.pager_divider);
        // Pages are drawn 10 pixels apart, with the pager_divider color in the gap.
        mViewPager.setPageMargin(10);

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // initTabs must run before setSelectedTab, which colors the tab views it looks up.
        initTabs();

        // Opens on the home page, index 1.
        setSelectedTab(1);
    }

    /**
     * Sends a push's "view" and "link" extras to NotificationHandler. Both extras are removed
     * before dispatch, so a later onResume over the same intent does not open the screen again. A
     * view name outside the three listed is dropped.
     */
    private void handlePush() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String view = extras.getString("view");
                String link = extras.getString("link");
                if (view != null && link != null) {
                    intent.removeExtra("view");
                    intent.removeExtra("link");
                    if (view.equals("Schedule.ChildOverview")) {
                        NotificationHandler.handleChildOverview(this, link);
                    } else if (view.equals("Schedule.ChildDate")) {
                        NotificationHandler.handleChildDate(this, link);
                    } else if (view.equals("Calendar.EventDetails")) {
                        NotificationHandler.handleCalendarEvent(this, link);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ParseUser user = SybevexUser.getLoggedInUser();
        // This block runs only while Sybevex.isRunning is false, which onStop sets. It is set back
        // to true just below, so it runs once per return to the foreground.
        if(user != null && !Sybevex.isRunning){
            // Gives the current user a public-read ACL before the save below.
            ParseACL acl = new ParseACL(user);
            acl.setPublicReadAccess(true);
            user.setACL(acl);
            Date now = new Date();
            // Opens a new session when the last one started at least 30 minutes (1,800,000 ms)
            // ago. With nothing stored, the default is exactly that far back, so the first resume
            // counts. Example: a session stored 20 minutes ago is kept; one stored 31 minutes ago
            // logs app_open, increments RunCount and stores now.
            long session = getPreferences(this).getLong("session", now.getTime()-(1000*60*30));
            if(session <= (now.getTime()-(1000*60*30))) {
                Event props = Event.create("app_open", user);
                props.saveEventually();
                user.increment("RunCount");

                SharedPreferences.Editor editor = getPreferences(this).edit();
                editor.putLong("session", now.getTime());
                editor.apply();
            }
            // The same 186 that getUnShowedUpdateWithPromt compares androidVersion against.
            user.put("appVersion", 186);
            user.put("timeZone", TimeZone.getDefault().getID());
            user.saveInBackground();
            setCrashlyticsUser(user);

            // Links this device's installation to the user and records its model and manufacturer.
            if (ParseInstallation.getCurrentInstallation() != null) {
                ParseInstallation.getCurrentInstallation().put("user", user);
                ParseInstallation.getCurrentInstallation().put("model", Build.MODEL);
                ParseInstallation.getCurrentInstallation().put("manufacturer", Build.MANUFACTURER);
                ParseInstallation.getCurrentInstallation().saveInBackground();
            }

            SybevexUser.loadPostTags();
            loadUserSettings();
        }

        Sybevex.isRunning = true;

        // Each resume reapplies the badge from the static counter, then handles any push extras in
        // the current intent, which onNewIntent may have replaced.
        updateNotifier(true);
        handlePush();
    }

    @Override
    public void onStop() {
        super.onStop();
        Sybevex.isRunning = false;
    }

    /**
     * Click handler taking a View; starts hashtag creation for a result with request code 100.
     */
    public void createHashtag(View view) {
        Intent intent = new Intent(getActivity(), HashtagCreateActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * Fetches the user's settings from the backend and copies each part into SybevexUser's shared
     * state, then announces USER_SETTINGS_UPDATED so listeners read it again. A null
     * exportRestrictedTo array clears the restriction rather than leaving an older list in place.
     */
    private void loadUserSettings() {
        BackendUserSettings service = new BackendUserSettings(MainActivity.this);
        service.getUserSettings(new JSONAPICallbackObject<UserSettings>() {
            @Override
            public void onSuccess(ObjectDocument<UserSettings> object) {
                UserSettings userSettings = object.get();

                if (userSettings.exportRestrictedTo != null) {
                    SybevexUser.setExportRestrictedTo(Arrays.asList(userSettings.exportRestrictedTo));
                }
                else {
                    SybevexUser.setExportRestrictedTo(null);
                }

                SybevexUser.setModules(userSettings.modules);
                SybevexUser.setFeatureToggles(userSettings.featureToggles);
                SybevexUser.setProhibitions(userSettings.prohibitions);
                SybevexUser.setRoles(userSettings.roles);

                Notify.notify(MainActivity.this, "USER_SETTINGS_UPDATED");
            }

            @Override
            public void onClientError(Integer statusCode, String detail) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void onFailure() {
                throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Finds or creates the row for this request, then sets its text and bar.
     */
    private void updateUploadProgress(String request, final String text, int progress) {
        UploadViewHolder viewHolder = getUploadViewHolder(request);
        viewHolder.textView.setText(text);
        viewHolder.progressBar.setProgress(progress);
    }

    /**
     * Shows the finished title and a full bar, then removes the row 2.5 seconds later on the main
     * thread. An unknown request does nothing.
     */
    private void endUploadProgress(final String request, String title) {
        UploadViewHolder viewHolder = findUploadViewHolder(request);
        if (viewHolder != null) {
            viewHolder.titleView.setText(title);
            viewHolder.textView.setText("");
            viewHolder.progressBar.setProgress(100);

            Handler handler = new Handler( this.getMainLooper() );
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The index is looked up again at removal time, as other rows may have been
                    // removed during the delay and shifted it.
                    Integer index = findUploadViewHolderIndex(request);
                    if (index != null) {
                        // Cast to int so List.remove(int) runs; given the Integer, remove(Object)
                        // would look for an equal element and remove nothing.
                        uploadViewHolders.remove((int)index);
                        // The same index serves as the child position, as getUploadViewHolder
                        // appends to the list and the layout in step.
                        uploadIndicator.removeViewAt(index);
                    }
                }
            }, 2500);
        }
    }

    /**
     * Returns the row for a request, creating and appending it on first use, so repeated updates
     * with the same key reuse one row.
     */
    private UploadViewHolder getUploadViewHolder(String request) {
        UploadViewHolder current = findUploadViewHolder(request);
        if (current != null) {
            return current;
        }
        UploadViewHolder next = new UploadViewHolder();
        next.request = request;
        // Inflated against uploadIndicator for its layout params but not attached; addView below
        // attaches it once.
        next.view = getLayoutInflater().inflate(R.layout.upload_indicator_row, uploadIndicator, false);
        next.titleView = next.view.findViewById(R.id.upload_indicator_title_view);
        next.progressBar = next.view.findViewById(R.id.upload_indicator_progress);
        next.textView = next.view.findViewById(R.id.upload_indicator_text_view);

        uploadViewHolders.add(next);
        uploadIndicator.addView(next.view);

        return next;
    }

    /**
     * Position of the request's holder, or null when absent; Integer rather than int so absence
     * differs from index 0.
     */
    private Integer findUploadViewHolderIndex(String request) {
        for (int i = 0; i < uploadViewHolders.size(); i++) {
            if (uploadViewHolders.get(i).request.equals(request)) {
                return i;
            }
        }
        return null;
    }

    private UploadViewHolder findUploadViewHolder(String request) {
        for (UploadViewHolder uvh : uploadViewHolders) {
            if (uvh.request.equals(request)) {
                return uvh;
            }
        }
        return null;
    }

    /**
     * Exceptions from Crashlytics are caught and logged, so a failure here does not abort
     * onResume.
     */
    private void setCrashlyticsUser(ParseUser user) {
        try {
            FirebaseCrashlytics.getInstance().setUserId(user.getObjectId());
        } catch (Exception exception) {
            Log.e("Sybevex", this.toString());
        }
    }

    /**
     * With no logged-in user, opens Splash. Otherwise queries for an unshown update; when one
     * comes back, finishes this activity and opens the update screen, and with none it only logs
     * the user's name. The invite paths use this as their fallback.
     */
    private void checkUserIsLoggedIn() {
        ParseUser user = SybevexUser.getLoggedInUser();
        if (user == null) {
            startActivity(new Intent(this, Splash.class));
        }
        else {
            getUnShowedUpdateWithPromt(user).continueWith(new Continuation<Update, Void>() {
                @Override
                public Void then(Task<Update> task) {
                    Update update = task.getResult();
                    if(update != null) {
                        finish();
                        startUpdateActivity(update);
                    }
                    else {
                        Log.d(TAG, "User: " + user.getString("name"));
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Combines two queries with OR: prompt updates whose ids are not in the user's "updates" list,
     * and any update marked forceUpdate even if already shown. The combined query keeps
     * androidVersion above 186, goes to the network only and sorts by date, newest first, so the
     * first match is the most recent eligible update.
     */
    private Task<Update> getUnShowedUpdateWithPromt(ParseUser user) {

        List<String> showedUpdatesIds = user.getList("updates");
        // A user without the list gets an empty one, so no prompt update is excluded.
        if(showedUpdatesIds == null) {
            showedUpdatesIds = Collections.emptyList();
        }
        ParseQuery<Update> promtQuery = ParseQuery.getQuery(Update.class);
        promtQuery.whereNotContainedIn("objectId", showedUpdatesIds);
        promtQuery.whereEqualTo("shouldPromt", true);

        ParseQuery<Update> forceQuery = ParseQuery.getQuery(Update.class);
        forceQuery.whereEqualTo("forceUpdate", true);

        ParseQuery<Update> final_query = ParseQuery.or(Arrays.asList(promtQuery, forceQuery));
        final_query.whereGreaterThan("androidVersion", 186);
        final_query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        final_query.orderByDescending("date");

        return final_query.getFirstInBackground();
    }

    /**
     * A null hashtag, which a failed join or fetch can produce, falls back to checkUserIsLoggedIn.
     * Otherwise opens HashtagActivity with the hashtag and its id, both as a URL and plain.
     */
    private void showHashtag(Hashtag hashtag) {
        if (hashtag == null) {
            checkUserIsLoggedIn();
            return;
        }

        Log.d(TAG, "HASHTAG: " + hashtag.name());
        Intent intent = new Intent(this, HashtagActivity.class);
        intent.putExtra("URL", "sybevex://hashtag/#" + hashtag.getObjectId());
        intent.putExtra("ID", hashtag.getObjectId());
        intent.putExtra("GROUP", hashtag);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the login and update check repeats each time the activity
        // becomes visible.
        checkUserIsLoggedIn();
        String invite = getIntent().getDataString();

        if (invite != null) {
            Log.i(TAG, invite);
        }
        // handleInviteURI accepts null and does nothing with it.
        handleInviteURI(invite);
        // Branch check
        setupBranch();
    }

    /**
     * Starts a Branch session for the intent's data. onStart calls this after handleInviteURI, so
     * a link already matched there was cleared and is not passed again. On success with more than
     * two keys in the parameters, their deep link goes through handleInviteURI; an exception while
     * reading it falls back to checkUserIsLoggedIn.
     */
    private void setupBranch() {
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    if (referringParams.length() > 2) {
                        try {
                            Log.i(TAG, referringParams.toString());
                            String deeplink = getDeeplink(referringParams);
                            handleInviteURI(deeplink);
                        }
                        catch (Exception e) {
                            Log.e(TAG, e.toString());
                            checkUserIsLoggedIn();
                        }
                    }
                }
            }
        }, getIntent().getData(), this);
    }

    private void handleInviteURI(String URI) {
        // A link is accepted once: the intent keeps no link that a return here (onStart) accepts again.
        if (isBackendInviteLink(URI) || isHashtagInviteLink(URI) || isPhotoInviteLink(URI)) getIntent().setData(null);
        // Tried in order: backend, hashtag, photo; the first pattern that matches picks the
        // handler. A null or unmatched string does nothing.
        if (isBackendInviteLink(URI)) {
            handleBackendInvite(URI);
        }
        else if (isHashtagInviteLink(URI)) {
            acceptInvite(hashtagFromURI(URI));
        }
        else if (isPhotoInviteLink(URI)) {
            acceptPhotoInvite(URI);
        }
    }

    /**
     * Prefers $deeplink_path, then +non_branch_link; returns null when neither key is present,
     * which handleInviteURI ignores.
     */
    private String getDeeplink(JSONObject referringParams) throws JSONException{
        if (referringParams.has("$deeplink_path")) {
            return referringParams.getString("$deeplink_path");
        }

        if (referringParams.has("+non_branch_link")) {
            String nblink = referringParams.getString("+non_branch_link");
            return nblink;
        }

        return null;
    }

    private boolean isBackendInviteLink(String inviteLink) {
        if (inviteLink == null) return false;

        Pattern p = Pattern.compile("^(sybevex://)?backend/.*");
        Matcher m = p.matcher(inviteLink);
        return m.matches();
    }

    private void handleBackendInvite(String URI) {
        checkUserIsLoggedIn();
        String path;
        if (URI.startsWith("sybevex://backend")) {
            path = URI.substring(7+10);
        }
        else {
            path = URI.substring(7);
        }

        ParseUser user = SybevexUser.getLoggedInUser();

        // For no user, or a user without a session, the path is stored under inviteBackendPath
        // before checkUserIsLoggedIn runs.
        if (user == null || !user.isAuthenticated()) {
            // Save stuff and send to login
            SharedPreferences.Editor editor = getPreferences(this).edit();
            editor.putString("inviteBackendPath", path);
            editor.apply();
            checkUserIsLoggedIn();
        } else {
            // On success, the string the accept task returns is fetched as a hashtag. A faulted
            // accept is logged and the continuation returns null, which Bolts turns into a
            // successful task with a null result, so the next step reaches showHashtag(null) and
            // its login check.
            acceptBackendInvite(path)
                    .continueWithTask(new Continuation<String, Task<Hashtag>>() {
                        @Override
                        public Task<Hashtag> then(Task<String> task) {

                            if (task.isCompleted() && !task.isFaulted()) {
                                return Fetch.hashtag(task.getResult(), true);
                            }

                            if (task.isFaulted()) {
                                Log.e(TAG, task.getError().toString());
                            }

                            return null;
                        }
                    }).continueWith(new Continuation<Hashtag, Void>() {
                        @Override
                        public Void then(Task<Hashtag> task) {
                            // This step runs on the UI thread executor, so showHashtag can start
                            // activities from here.
                            Log.i(TAG, "Done with joining.");

                            if (task.isCompleted() && !task.isFaulted()) {
                                showHashtag(task.getResult());
                            }
                            else if (task.isFaulted()) {
                                Log.e(TAG, task.getError().toString());
                                checkUserIsLoggedIn();
                            }

                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }
    }

    private boolean isHashtagInviteLink(String inviteLink) {
        if (inviteLink == null) return false;

        Pattern p = Pattern.compile("^(sybevex://)?invite.photoapp.example/[a-zA-Z0-9/]+");
        Matcher m = p.matcher(inviteLink);
        return m.matches();
    }

    /**
     * Needs the photo host, an alphanumeric photo id, a slash and a remainder without spaces. A
     * remainder with more slashes still matches here but gives more than three segments, which
     * acceptPhotoInvite rejects.
     */
    private boolean isPhotoInviteLink(String inviteLink) {
        if (inviteLink == null) return false;

        Pattern p = Pattern.compile("^(sybevex://)?photoinvite.photoapp.example/[a-zA-Z0-9]+/\\S+");
        Matcher m = p.matcher(inviteLink);
        return m.matches();
    }

    /**
     * A link's host and path segments, the same whether or not it has the scheme: without it
     * (invite.photoapp.example/<invite>/<group>, as a Branch deep-link path gives it) the host is
     * parsed as the first path segment; with it (sybevex://invite.photoapp.example/...) it is no
     * path segment.
     */
    private static List<String> linkSegments(Uri uri) {
        List<String> segs = new ArrayList<>(uri.getPathSegments());
        if (uri.getHost() != null) segs.add(0, uri.getHost());
        return segs;
    }

    private InviteUrlStructure hashtagFromURI(String inviteLink) {
        Uri uri = Uri.parse(inviteLink);
        if (uri == null) {
            return null;
        }

        InviteUrlStructure invite = new InviteUrlStructure();
        List<String> segs = linkSegments(uri);
        if (segs.size() == 3) {
            invite.hashtagId = segs.get(2);
            invite.inviteId = segs.get(1);
        }
        else if (segs.size() == 2) {
            invite.hashtagId = segs.get(1);
        }
        else {
            return null;
        }

        return invite;
    }

    private void acceptPhotoInvite(String inviteLink) {
        if (inviteLink == null) {
            checkUserIsLoggedIn();
            return;
        }

        Uri uri = Uri.parse(inviteLink);
        if (uri == null) {
            checkUserIsLoggedIn();
            return;
        }

        List<String> segs = linkSegments(uri);
        if (segs.size() != 3) {
            checkUserIsLoggedIn();
            return;
        }

        String photoId = segs.get(1);
        String inviteId = segs.get(2);

        ParseUser user = ParseUser.getCurrentUser();

        if (user == null) {
            // Save stuff and send to login
            SharedPreferences.Editor editor = getPreferences(this).edit();
            editor.putString("invitePhotoId", photoId);
            editor.putString("inviteInviteId", inviteId);
            editor.apply();
            checkUserIsLoggedIn();
        } else {
            // onSuccess skips this step on a faulted or cancelled task. On success, HOME_RELOAD is
            // announced and PhotoActivity opens with the photo and its id.
            acceptPhotoInvite(ParseUser.getCurrentUser(), photoId, inviteId).onSuccess(new Continuation<Photo, Void>() {
                @Override
                public Void then(Task<Photo> task) throws Exception {
                    Notify.notify(MainActivity.this, "HOME_RELOAD");
                    final Photo photo = task.getResult();
                    final Intent intent = new Intent(getActivity(), PhotoActivity.class);
                    intent.putExtra("URL", "sybevex://photo/"+photo.getObjectId());
                    intent.putExtra("ID", photo.getObjectId());
                    intent.putExtra("PHOTO_KEY", photo);
                    getActivity().startActivity(intent);
                    return null;
                }
            });
        }
    }

    /**
     * Needs at least a hashtag id; the invite id may be null for two-segment links. With a user,
     * joins and shows the hashtag on the UI thread, falling back to the login check on failure;
     * without one, stores both ids in preferences first.
     */
    private void acceptInvite(InviteUrlStructure invite) {
        if (invite == null || invite.hashtagId == null) {
            checkUserIsLoggedIn();
            return;
        }

        ParseUser user = SybevexUser.getLoggedInUser();

        if (user != null) {
            joinHashtag(invite.hashtagId, invite.inviteId, user)
                    .continueWith(new Continuation<Hashtag, Void>() {
                        @Override
                        public Void then(Task<Hashtag> task) {

                            Log.i(TAG, "Done with joining.");

                            if (task.isCompleted() && !task.isFaulted()) {
                                showHashtag(task.getResult());
                            }
                            else if (task.isFaulted()) {
                                Log.e(TAG, task.getError().toString());
                                checkUserIsLoggedIn();
                            }

                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }
        else {
            // Save stuff and send to login
            SharedPreferences.Editor editor = getPreferences(this).edit();
            editor.putString("inviteHashtag", invite.hashtagId);
            editor.putString("inviteHashtagInviteId", invite.inviteId);
            editor.apply();
            checkUserIsLoggedIn();
        }
    }

    /**
     * Replaces the stored intent so later lifecycle calls such as onResume read the new link and
     * push extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        handleUploadRequestNotifiacion(intent);
    }

    /**
     * The int "request" extra is a notification id; -1 marks it absent, and a present id cancels
     * that notification.
     */
    private void handleUploadRequestNotifiacion(Intent intent) {
        int uploadRequest = intent.getIntExtra("request", -1);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (uploadRequest != -1 && notificationManager != null) {
            notificationManager.cancel(uploadRequest);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves only from the home page, index 1; on any other tab it first returns to home.
        if(mViewPager.getCurrentItem() == 1){
            super.onBackPressed();
        }
        else {
            mViewPager.setCurrentItem(1);
        }
    }

    public void initToolbar() {

        // Set progress bar color
        ProgressBar progressBar = findViewById(R.id.toolbar_progress);
        // Tints the indeterminate spinner white; SRC_IN keeps the drawable's shape and replaces
        // its color.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        toolbarTitle     = findViewById(R.id.toolbar_title);
        toolbarImage = findViewById(R.id.toolbar_img);
        toolbarSettings  = findViewById(R.id.toolbar_settings);
        toolbarSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                account(view);
            }
        });
        // Both start hidden; setSelectedTab shows them for the tabs that use them.
        toolbarSettings.setVisibility(View.INVISIBLE);
        toolbarTitle.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Only REQUEST_TRANSLATE_CODE refreshes the home feed, and only on RESULT_OK. Other codes,
        // including the REQUEST_NEW_HASHTAG used by createHashtag, go to super.
        if(requestCode == FeedRecyclerAdapterKt.REQUEST_TRANSLATE_CODE) {
            if(responseCode == RESULT_OK) {
                if(homeFragment != null) {
                    homeFragment.refreshFragment();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * Looks up the three tab views and their icon, label and badge views. setSelectedTab and
     * resetTabs use these fields without null checks, so this must run first.
     */
    public void initTabs() {
        tabHashtags    = findViewById(R.id.tab_hashtags);
        tabHome       = findViewById(R.id.tab_home);
        tabActivities = findViewById(R.id.tab_activities);

        tabHashtags.setOnClickListener(tabListener);
        tabHome.setOnClickListener(tabListener);
        tabActivities.setOnClickListener(tabListener);

        tabHashtagsImage = findViewById(R.id.tab_hashtags_image);
        tabHomeImage = findViewById(R.id.tab_home_image);
        tabActivitiesImage = findViewById(R.id.tab_activities_image);

        tabHashtagsText = findViewById(R.id.tab_hashtags_text);
        tabHomeText = findViewById(R.id.tab_home_text);
        tabActivitiesText = findViewById(R.id.tab_activities_text);
        notifier = findViewById(R.id.tab_3_notifier);
    }

    /**
     * Maps each tab view to its page index, matching the order of pages.
     */
    public View.OnClickListener tabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view == tabHashtags) {
                setSelectedTab(0);
            }
            if(view == tabHome) {
                setSelectedTab(1);
            }
            if(view == tabActivities) {
                setSelectedTab(2);
            }
        }
    };

    public void openCamera(View view) {
        openCamera();
    }

    public void account(View view) {
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

    /**
     * Resets all tabs to the off color, marks the chosen one as on and fits the toolbar to it,
     * then moves the pager. When the pager changes page, onPageSelected calls this again with the
     * same index; the pager then stays where it is, so the loop ends after one repeat.
     */
    public void setSelectedTab(int num) {
        resetTabs();

        switch(num) {
            case 0:
                tabHashtagsImage.setColorFilter(getResources().getColor(R.color.tab_on));
                tabHashtagsText.setTextColor(getResources().getColor(R.color.tab_on));
                // The hashtags tab uses the current user's name as its title, or the hashtags
                // string when the user has no name.
                String title = ParseUser.getCurrentUser().getString("name");
                if (title != null) {
                    toolbarTitle.setText(title);
                } else {
                    toolbarTitle.setText(MainActivity.s(this, R.string.hashtags));
                }
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarImage.setVisibility(View.INVISIBLE);
                toolbarSettings.setVisibility(View.VISIBLE);
                break;
            case 1:
                tabHomeImage.setColorFilter(getResources().getColor(R.color.tab_on));
                tabHomeText.setTextColor(getResources().getColor(R.color.tab_on));
                toolbarTitle.setText("");
                toolbarTitle.setVisibility(View.INVISIBLE);
                toolbarImage.setVisibility(View.VISIBLE);
                toolbarSettings.setVisibility(View.INVISIBLE);

                break;
            case 2:
                tabActivitiesImage.setColorFilter(getResources().getColor(R.color.tab_on));
                tabActivitiesText.setTextColor(getResources().getColor(R.color.tab_on));
                toolbarTitle.setText(MainActivity.s(this, R.string.activities));
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarImage.setVisibility(View.INVISIBLE);
                toolbarSettings.setVisibility(View.INVISIBLE);
                // Opening the activity tab marks the notifications as read.
                clearUnreadActivityCounters();
                break;
        }

        try {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(num);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the count only when asked and when it is above zero; any other case hides the badge.
     * Example: a counter of 4 with shouldShow true shows "4"; a counter of 0 hides it. Visibility
     * is set only when it differs, and nothing happens before initTabs has set notifier.
     */
    private void updateNotifier(boolean shouldShow) {
        if (notifier != null) {
            if (shouldShow && unreadActivityCounter > 0) {
                notifier.setText("" + unreadActivityCounter);
                if (notifier.getVisibility() != View.VISIBLE) {
                    notifier.setVisibility(View.VISIBLE);
                }
                return;
            }
            if (notifier.getVisibility() != View.INVISIBLE) {
                notifier.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets all three tabs to tab_off; setSelectedTab then recolors one.
     */
    public void resetTabs() {
        tabHashtagsImage.setColorFilter(getResources().getColor(R.color.tab_off));
        tabHashtagsText.setTextColor(getResources().getColor(R.color.tab_off));

        tabHomeImage.setColorFilter(getResources().getColor(R.color.tab_off));
        tabHomeText.setTextColor(getResources().getColor(R.color.tab_off));

        tabActivitiesImage.setColorFilter(getResources().getColor(R.color.tab_off));
        tabActivitiesText.setTextColor(getResources().getColor(R.color.tab_off));
    }

    @Override
    public void onPageScrollStateChanged(int position) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    /**
     * Swipes go through setSelectedTab, so the tab colors and the toolbar follow the pager.
     */
    @Override
    public void onPageSelected(int position) {
        setSelectedTab(position);
    }

    /**
     * Serves fragments straight from pages, so position n is pages.get(n) and the count is its
     * size.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int num) {
            return pages.get(num);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    /**
     * Stores a new count from the MAIN_ADD_UNREAD broadcast and redraws the badge.
     */
    private void setUnreadActivityCounters(int unread) {
        unreadActivityCounter = unread;
        updateNotifier(true);

    }

    /**
     * Runs only when no request is pending and notifications are loaded. Zeroes the counter at
     * once, then sends the first stored notification's selfURL to markNotificationsRead. The
     * server's remaining count goes to DataStore, with null counting as 0, and is broadcast back
     * as MAIN_ADD_UNREAD to redraw the badge.
     */
    private void clearUnreadActivityCounters() {
        // Set unread to 0, then sync with back-end
        if (markNotificationsReadLock == false && DataStore.notifications.size() != 0) {
            markNotificationsReadLock = true;
            unreadActivityCounter = 0;
            Notification newestNotification = DataStore.notifications.get(0);

            if (newestNotification != null) {
                String url = newestNotification.selfURL();
                if (url != null) {
                    BackendNotifications backendNotifications = new BackendNotifications(this);
                    backendNotifications.markNotificationsRead(url, new CallbackMarkNotificationRead() {
                        @Override
                        public void onSuccess(Integer unreadNotifications) {
                            if (unreadNotifications != null) {
                                DataStore.unreadNotifications = unreadNotifications;
                            }
                            else {
                                DataStore.unreadNotifications = 0;
                            }
                            Notify.notify(getActivity(), "MAIN_ADD_UNREAD", KeyValue.create("UNREAD_NOTIFICATIONS_UPDATED", unreadNotifications));
                            markNotificationsReadLock = false;
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            markNotificationsReadLock = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks for write storage under this activity's request code; showShareDialogIfPermitted treats
     * a true return as the permission already held.
     */
    private Boolean checkExternalMediaPermissions() {
        return Permissions.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE, R.string.storage_permission_title, R.string.storage_permisson_description);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request code passed in checkExternalMediaPermissions. The photo was stored in
            // photoToShare before asking, so the grant can share it.
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showShareDialog(photoToShare);
                }
                return;
            }
        }
    }

    /**
     * Shares at once when the permission check returns true; otherwise the photo waits for
     * onRequestPermissionsResult.
     */
    public void showShareDialogIfPermitted(Photo photo) {
        photoToShare = photo;
        if (checkExternalMediaPermissions()) {
            showShareDialog(photo);
        }
    }

    public void showShareDialog(Photo photo) {
        PhotoViewModel.savePhoto(photo, this, true);
    }

    /**
     * Ids read from a hashtag invite link; inviteId stays null for two-segment links.
     */
    private static class InviteUrlStructure {
        String hashtagId;
        String inviteId;
    }

    /**
     * Builds a ListView of plain text rows in the accent color; super.getView reuses recycled
     * rows, and the override only recolors them.
     */
    public ListView createListView(List<String> names, AdapterView.OnItemClickListener onItemClickListener) {
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTextColor(getResources().getColor(R.color.accent));
                return textView;
            }
        });
        listView.setOnItemClickListener(onItemClickListener);
        return listView;
    }

    /**
     * Restores the action button and tab bar hidden by didEnterCommentMode.
     */
    @Override
    public void didExitCommentMode() {
        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
        }

        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the action button and tab bar while comments are open; GONE also frees their layout
     * space.
     */
    @Override
    public void didEnterCommentMode() {
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }

        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateNumberOfPhotos() {

    }

    /**
     * View references for one upload row, keyed by its request string.
     */
    private static class UploadViewHolder {
        private String request;
        private View view;
        private TextView titleView;
        private ProgressBar progressBar;
        private TextView textView;
    }
}
