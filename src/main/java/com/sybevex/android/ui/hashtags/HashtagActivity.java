/*
 * Shows one hashtag group: a header with its name, description and photo and member counts, and a
 * single container that holds one of three fragments (photo grid, photo feed or member list) at a
 * time. The group comes from the intent's "GROUP" parcelable, or is fetched by the "ID" extra, or
 * by an id taken from the intent URI; once it is known, showGroup builds the fragments and
 * setHashtagInfo fills the header. Tabs go through selectTab, which shows one fragment, hides the
 * others and recolors the counts. The shared hashtag field is fetched again on every resume and is
 * cleared on finish and destroy. Uploads, settings and add-member screens report back through
 * onActivityResult.
 */
package com.sybevex.android.ui.hashtags;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.Permissions;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.network.Fetch;
import com.sybevex.android.ui.feed.viewer.FeedFragmentCallback;
import com.sybevex.android.ui.feed.viewer.FeedRecyclerAdapterKt;
import com.sybevex.android.ui.photo.PhotoViewModel;

import java.util.List;

public class HashtagActivity extends SybevexActivity
        implements View.OnClickListener, FeedFragmentCallback, GroupMembersFragmentCallback {

    /**
     * These tags are used both as FragmentManager tags and as selectTab keys. They are final
     * fields with constant initializers, which makes them constant variables that are legal as
     * switch case labels.
     */
    private final String GRID_FRAG_TAG = "GRID_FRAG_TAG";
    private final String FEED_FRAG_TAG = "FEED_FRAG_TAG";
    private final String MEMBERS_FRAG_TAG = "MEMBERS_FRAG_TAG";

    /**
     * Request codes that tell the add-member and settings results apart in onActivityResult.
     */
    private final int REQUEST_ADD_MEMBER = 321;
    private final int REQUEST_SETTINGS = 322;

    /**
     * Remembers which photo view was last shown. Showing the members tab does not change it, so
     * didSelectShowPhotos can return to the earlier photo view.
     */
    enum ContentMode {
            GRID,
            FEED
    }

    /**
     * Null until it is loaded, and set back to null by finish and onDestroy. The async callbacks
     * check it again before they use it.
     */
    public Hashtag hashtag;

    private FloatingActionButton actionButton;
    /**
     * These stay null until showGroup runs. The show*Fragment methods use them without null
     * checks, so selectTab must only be called after showGroup.
     */
    GroupFeedFragment feedFragment;
    GroupGridFragment gridFragment;
    HashtagFragmentMembers membersFragment;
    private LinearLayout uploadIndicator;
    private LinearLayout progress;
    private TextView amountPhotos;
    private TextView amountPhotosText;
    private TextView amountMembers;
    private TextView amountMembersText;

    private TextView description;
    private TextView about;
    private LinearLayout aboutHolder;
    private LinearLayout addMember;

    /**
     * Null before the first showGroup, so the switch button and didSelectShowPhotos do nothing
     * until a group is shown.
     */
    private ContentMode contentMode;

    private TextView toolbarTitle;
    private ImageButton switchFragmentButton;

    // `didExitCommentMode` delegate method implementation.
    @Override
    public void didExitCommentMode() {
        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    // `didEnterCommentMode` delegate method implementation.
    @Override
    public void didEnterCommentMode() {
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
    }

    // Fetches the number of photos in the hashtag and displays it in the UI.
    @Override
    public void updateNumberOfPhotos() {
        if (hashtag != null && amountPhotos != null && amountPhotosText != null) {
            // The count arrives in a callback, so the view updates are posted to the UI thread.
            // Storing the count in hashtag.amount lets a later setHashtagInfo show it without
            // fetching again. For example, a count of 1 picks the singular amount_photo string and
            // 3 picks amount_photos.
            Fetch.nrPhotosInHashtag(hashtag, new CountCallback() {
                public void done(int count, ParseException e) {
                    HashtagActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // hashtag is checked again because finish may have cleared it while
                            // the count was being fetched.
                            if (e == null && hashtag != null) {
                                hashtag.amount = count;
                                amountPhotos.setText(String.valueOf(hashtag.amount));
                                amountPhotosText.setText(SybevexActivity.s(HashtagActivity.this, hashtag.amount == 1 ? R.string.amount_photo : R.string.amount_photos));
                            } else if (e != null) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void update() {
        setHashtagInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hashtag);

        // All views are looked up before any loading path starts, because showGroup,
        // setHashtagInfo and the fetch callbacks use them without null checks.
        actionButton = (FloatingActionButton) findViewById(R.id.fab);

        progress = (LinearLayout) findViewById(R.id.progress);

        amountPhotos = (TextView) findViewById(R.id.hashtag_detail_photos);
        amountPhotosText = (TextView) findViewById(R.id.hashtag_detail_photos_text);

        amountMembers = (TextView) findViewById(R.id.hashtag_detail_members);
        amountMembersText = (TextView) findViewById(R.id.hashtag_detail_members_text);
        about = (TextView) findViewById(R.id.hashtag_detail_about);
        aboutHolder = (LinearLayout) findViewById(R.id.hashtag_header_info);
        description = (TextView) findViewById(R.id.hashtag_detail_description);
        addMember = (LinearLayout) findViewById(R.id.hashtag_header_add_member);

        uploadIndicator = (LinearLayout) findViewById(R.id.upload_indicator);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        switchFragmentButton = (ImageButton) findViewById(R.id.toolbar_grid);

        final String objectId = getIntent().getStringExtra("ID");
        Log.d(TAG, "INTENT EXTRA: " + getIntent().getStringExtra("URL"));
        hashtag = getIntent().getParcelableExtra("GROUP");

        ImageButton back = (ImageButton) findViewById(R.id.toolbar_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        switchFragmentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentMode == ContentMode.GRID) {
                    selectTab(FEED_FRAG_TAG);
                } else if (contentMode == ContentMode.FEED) {
                    selectTab(GRID_FRAG_TAG);
                }
            }
        });

        // A caller that has an upload in progress can pass UPLOAD=true to show the upload
        // indicator at once.
        if (getIntent().getBooleanExtra("UPLOAD", false)) {
            toggleUpload(true);
        }

        Uri data = getIntent().getData();

        // The group's views and fragments need the group: shown now, or once it is fetched.
        if (hashtag != null) {
            showGroup();
        }

        // Populate Hashtag info via Intent URI or static data
        if (hashtag == null && objectId != null) {
            // Populate this activity from intent information.
            Log.d(TAG, "INTENT EXTRA: " + objectId);
            Log.d(TAG, "Static value is null -> probably from another activity");
            progress.setVisibility(View.VISIBLE);
            Log.d("KEY", objectId);
            // The fetch result is handled on the UI thread. On success showGroup runs before
            // setHashtagInfo and refreshFragments, so the grid fragment is already added when its
            // items are reloaded. On failure a toast is shown and the activity closes.
            Fetch.hashtag(objectId, false, new GetCallback<Hashtag>() {
                public void done(final Hashtag object, final ParseException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (e == null && object != null) {
                                hashtag = object;
                                showGroup();
                                setHashtagInfo();
                                progress.setVisibility(View.INVISIBLE);
                                refreshFragments();
                            } else {
                                // Display short Toast in case of No/False Parse data. Finish() activity.
                                Toast.makeText(getBaseContext(), getString(R.string.error_hashtag_could_not_load) + "2", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });
                }
            });
        } else if (hashtag != null) { // Populate this activity from a previously fetched object
            // The header is filled at once from the parcelled object. onResume then fetches the
            // group again.
            setHashtagInfo();
        } else { // Otherwise load the hashtag from the intent URI, or show an error if there is none.
            // ========= GET OBJECTID VIA URI ======== //
            if (data == null) {
                Log.d(TAG, "======= OBJECTID == NULL");
                Log.d(TAG, "=========== WEB URL: " + getIntent().getStringExtra("URL"));
                // No parcelable, no ID extra and no URI: the activity shows a toast and stays open
                // with an empty header.
                Toast.makeText(getBaseContext(), getString(R.string.error_hashtag_could_not_load) + "3", Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "URI: " + data.toString());
                final String objectId2 = data.toString().replace("sybevex://hashtag/#", "");
                Log.d(TAG, "OBJECTID: " + objectId2);
                Log.d("KEY", objectId2);
                Fetch.hashtag(objectId2, false, new GetCallback<Hashtag>() {
                    public void done(final Hashtag object, final ParseException e) {
                        runOnUiThread(() -> {
                            if (e == null && object != null) {
                                hashtag = object;
                                showGroup();
                                setHashtagInfo();
                                progress.setVisibility(View.INVISIBLE);
                                refreshFragments();
                            } else { // Display short Toast in case of No/False Parse data. Finish() activity.
                                Toast.makeText(getBaseContext(), getString(R.string.error_hashtag_could_not_load) + "1", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
            }
        }
    }

    private void showGroup() {
        ParseUser currentUser = ParseUser.getCurrentUser();

        // INVISIBLE rather than GONE keeps the add-member button's space in the header layout.
        if (SybevexUser.canChangeMembership(hashtag, currentUser)) {
            addMember.setVisibility(View.VISIBLE);
            addMember.setOnClickListener(this);
        } else {
            addMember.setVisibility(View.INVISIBLE);
        }

        // After the activity is recreated, the FragmentManager may already hold fragments under
        // these tags. Reusing them keeps a second copy from being added to the container.
        gridFragment = (GroupGridFragment) getSupportFragmentManager().findFragmentByTag(GRID_FRAG_TAG);
        if (gridFragment == null) {
            gridFragment = GroupGridFragment.Companion.newInstance(hashtag);
        }

        feedFragment = (GroupFeedFragment) getSupportFragmentManager().findFragmentByTag(FEED_FRAG_TAG);
        if (feedFragment == null) {
            feedFragment = GroupFeedFragment.Companion.newInstance(hashtag);
        }

        membersFragment = (HashtagFragmentMembers) getSupportFragmentManager().findFragmentByTag(MEMBERS_FRAG_TAG);
        if (membersFragment == null) {
            membersFragment = HashtagFragmentMembers.Companion.newInstance(hashtag);
        }

        // The grid is shown first. The async load callbacks then call refreshFragments, which
        // only reloads fragments already added, such as this grid.
        selectTab(GRID_FRAG_TAG);
    }

    /**
     * Returns to the last photo view. Before any group is shown, contentMode is null and nothing
     * happens.
     */
    public void didSelectShowPhotos(View view) {
        if (contentMode == ContentMode.GRID) {
            selectTab(GRID_FRAG_TAG);
        } else if (contentMode == ContentMode.FEED) {
            selectTab(FEED_FRAG_TAG);
        }
    }

    public void didSelectShowMembers(View view) {
        // The fragments exist only once showGroup has run for a loaded hashtag.
        if (membersFragment != null) {
            selectTab(MEMBERS_FRAG_TAG);
        }
    }

    /**
     * The fragment is added under its tag on first use, so findFragmentByTag finds it in showGroup
     * later. The other two are hidden only if they were ever added. The switch button then shows
     * the list icon, which is the mode it switches to.
     */
    private void showGridFragment() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Show Grid
        if (gridFragment.isAdded()) {
            t.show(gridFragment);
        } else {
            t.add(R.id.hashtag_holder, gridFragment, GRID_FRAG_TAG);
        }
        // Hide Feed
        if (feedFragment.isAdded()) {
            t.hide(feedFragment);
        }
        // Hide Members
        if (membersFragment.isAdded()) {
            t.hide(membersFragment);
        }

        t.commit();

        switchFragmentButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_view_list_white_24dp));
        contentMode = ContentMode.GRID;

        refreshUI(GRID_FRAG_TAG);
    }

    /**
     * Mirrors showGridFragment with the roles of feed and grid swapped. The button then shows the
     * grid icon.
     */
    private void showFeedFragment() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Show Feed
        if (feedFragment.isAdded()) {
            t.show(feedFragment);
        } else {
            t.add(R.id.hashtag_holder, feedFragment, FEED_FRAG_TAG);
        }
        // Hide Grid
        if (gridFragment.isAdded()) {
            t.hide(gridFragment);
        }
        // Hide Members
        if (membersFragment.isAdded()) {
            t.hide(membersFragment);
        }

        t.commit();

        switchFragmentButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid_on_white_24dp));
        contentMode = ContentMode.FEED;

        refreshUI(FEED_FRAG_TAG);
    }

    /**
     * Unlike the photo views, this leaves contentMode and the switch icon unchanged.
     */
    private void showMembersFragment() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Show Members
        if (membersFragment.isAdded()) {
            t.show(membersFragment);
        } else {
            t.add(R.id.hashtag_holder, membersFragment, MEMBERS_FRAG_TAG);
        }
        // Hide Feed
        if (feedFragment.isAdded()) {
            t.hide(feedFragment);
        }
        // Hide Grid
        if (gridFragment.isAdded()) {
            t.hide(gridFragment);
        }

        t.commit();

        refreshUI(MEMBERS_FRAG_TAG);
    }

    /**
     * A tag that matches no case does nothing.
     */
    private void selectTab(String tab) {
        switch (tab) {
            case FEED_FRAG_TAG:
                showFeedFragment();
                break;
            case GRID_FRAG_TAG:
                showGridFragment();
                break;
            case MEMBERS_FRAG_TAG:
                showMembersFragment();
                break;
        }
    }

    /**
     * Only added fragments are reloaded. A feed or members fragment that has never been shown is
     * not touched here.
     */
    private void refreshFragments() {
        if (feedFragment != null && feedFragment.isAdded()) {
            feedFragment.getItems();
        }
        if (gridFragment != null && gridFragment.isAdded()) {
            gridFragment.getItems();
        }
    }

    public void toggleUpload(boolean uploading) {
        if (uploadIndicator != null) {
            if (uploading) {
                uploadIndicator.setVisibility(View.VISIBLE);
            } else {
                // When an upload ends, the photo lists and the photo count are reloaded before the
                // indicator is hidden.
                refreshFragments();
                updateNumberOfPhotos();
                uploadIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * All four count views are first reset to the text color, then one pair is set to the accent
     * color. Any tag other than grid or feed, such as the members tag, falls to the default
     * branch.
     */
    private void refreshUI(String tab) {
        amountPhotos.setTextColor(c(R.color.text));
        amountPhotosText.setTextColor(c(R.color.text));
        amountMembers.setTextColor(c(R.color.text));
        amountMembersText.setTextColor(c(R.color.text));

        switch (tab) {
            case FEED_FRAG_TAG:
            case GRID_FRAG_TAG:
                amountPhotos.setTextColor(c(R.color.accent));
                amountPhotosText.setTextColor(c(R.color.accent));
                break;
            default:
                amountMembers.setTextColor(c(R.color.accent));
                amountMembersText.setTextColor(c(R.color.accent));
                break;
        }
    }

    // Method to set and populate the UI with Hashtag data
    public void setHashtagInfo() {
        if (hashtag == null) {
            return;
        }

        toolbarTitle.setText(hashtag.name());
        description.setText(hashtag.introText());
        String about = s(R.string.hashtag_detail_about) + " " + hashtag.name();
        this.about.setText(about);

        int amount = hashtag.members().size();
        amountMembers.setText(String.valueOf(amount));
        amountMembersText.setText(s(amount == 1 ? R.string.amount_member : R.string.amount_members));

        // The about section is hidden when the intro text is null or only whitespace.
        if (hashtag.introText() != null && hashtag.introText().trim().length() > 0) {
            aboutHolder.setVisibility(View.VISIBLE);
        } else {
            aboutHolder.setVisibility(View.GONE);
        }

        // A negative amount means the photos have not been counted yet, so the count is fetched.
        // For example, -1 starts updateNumberOfPhotos, while 0 is shown at once with the plural
        // string.
        if (hashtag.amount >= 0) {
            amountPhotos.setText(String.valueOf(hashtag.amount));
            amountPhotosText.setText(SybevexActivity.s(this, hashtag.amount == 1 ? R.string.amount_photo : R.string.amount_photos));
        } else {
            updateNumberOfPhotos();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (hashtag != null) {
                // This runs on every resume, including the first one right after onCreate, so the
                // header and fragments pick up changes made in other screens. If the fetch fails,
                // the activity closes.
                Fetch.hashtag(hashtag.getObjectId(), true, new GetCallback<Hashtag>() {
                    public void done(final Hashtag object, final ParseException e) {
                        HashtagActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (e == null && object != null) {
                                    hashtag = object;
                                    setHashtagInfo();
                                    progress.setVisibility(View.INVISIBLE);
                                    refreshFragments();
                                } else {
                                    // Display short Toast in case of No/False Parse data. Finish() activity.
                                    Toast.makeText(getBaseContext(), getString(R.string.error_hashtag_could_not_load) + "1", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Opens the camera if the user is permitted to post to this hashtag.
     */
    public void openCamera(View view) {
        if (hashtag != null) {
            ParseUser currentUser = ParseUser.getCurrentUser();

            // With no group loaded the method does nothing. Users who may not post see a toast
            // instead of the camera.
            if (hashtag.isPostAllowed(currentUser)) {
                super.openCamera();
            } else {
                Toast.makeText(this, R.string.admin_only_post_alert, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void finish() {
        // The field is cleared before finishing, so pending callbacks that check hashtag skip
        // their work.
        hashtag = null;
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hashtag = null;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    // Launches the individual HashtagSettingsActivity activity on click.
    public void openSettings(View view) {
        if (hashtag != null) {
            // The group is handed over through a static field, which must be set before the
            // activity starts.
            HashtagSettingsActivity.hashtag = hashtag;
            Intent settingsIntent = new Intent(this, HashtagSettingsActivity.class);
            startActivityForResult(settingsIntent, REQUEST_SETTINGS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Workaround: keeps the saved state from being empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    // Sybevex Activity Callback Handler.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // An upload that returned result code 1 is passed up to this activity's caller as result
        // 2, and this screen closes.
        if (requestCode == REQUEST_IMAGE_UPLOADED && resultCode == 1) {
            setResult(2);
            finish();
        }
        // Refresh the feed after a successful result
        if (requestCode == FeedRecyclerAdapterKt.REQUEST_TRANSLATE_CODE && resultCode == RESULT_OK) {
            if (feedFragment != null && feedFragment.isAdded()) {
                feedFragment.refresh();
            }
        }
        Log.d(TAG, "In ActivityResult for hashtagActivity: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        // SETTINGS
        if (requestCode == REQUEST_SETTINGS) {
            // Settings result codes 2 and 3 are handled the same way: result 1 is reported to the
            // caller and this screen closes.
            if (resultCode == 2) {
                setResult(1);
                finish();
            }
            if (resultCode == 3) {
                setResult(1);
                finish();
            }
        }
        // Add member
        if (requestCode == REQUEST_ADD_MEMBER) {
            if (hashtag != null) {
                // Only the field is replaced here. The header is updated by the fetch in onResume,
                // which runs after this result is delivered.
                hashtag.fetchIfNeededInBackground(new GetCallback<Hashtag>() {
                    @Override
                    public void done(final Hashtag updatedHashtag, final ParseException e) {
                        HashtagActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (e == null && updatedHashtag != null) {
                                    hashtag = updatedHashtag;
                                } else if (e != null) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view == addMember) {
            // For invite-only groups, only the owner or an admin may go on to the add-member
            // screen.
            if (hashtag.adminInviteOnly() && (!hashtag.isOwner(ParseUser.getCurrentUser()) && !hashtag.isAdmin(ParseUser.getCurrentUser()))) {
                Toast.makeText(this, "Only the owner and admins can add members to this group",Toast.LENGTH_LONG).show();
                return;
            }

            HashtagAddMemberActivity.hashtag = hashtag;
            Intent settingsIntent = new Intent(this, HashtagAddMemberActivity.class);
            startActivityForResult(settingsIntent, REQUEST_ADD_MEMBER);
        }
    }

    /**
     * Kept so that the share can go ahead once the asynchronous permission result arrives.
     */
    private Photo photoToShare;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //handle permissions for shareDialog
        if (requestCode == MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE) {
            // if permission was granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first result is checked, because a single permission is requested.
                showShareDialog(photoToShare);
            }
        }
    }

    /*
     * Permission checker for "Share" sharing content intent.
     */
    public void showShareDialogIfPermitted(Photo photo) {
        photoToShare = photo;
        // When this returns false, sharing is left to onRequestPermissionsResult and photoToShare.
        if (checkExternalMediaPermissions()) {
            showShareDialog(photo);
        }
    }

    private Boolean checkExternalMediaPermissions() {

        return Permissions.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE, R.string.storage_permission_title, R.string.storage_permisson_description);
    }

    public void showShareDialog(Photo photo) {

        PhotoViewModel.savePhoto(photo, this, true);
    }

    // Creates a list view whose items are shown in the accent color
    public ListView createListView(List<String> items, AdapterView.OnItemClickListener listener) {
        ListView modeList = new ListView(this);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 with text1 gives a TextView row. The color is set again each
                // time getView runs, so recycled rows keep it too.
                TextView text = (TextView) super.getView(position, convertView, parent);

                text.setTextColor(getResources().getColor(R.color.accent));
                return text;
            }
        };
        modeList.setAdapter(modeAdapter);
        modeList.setOnItemClickListener(listener);
        return modeList;
    }
}
