/*
 * Lets the user invite people to a group by SMS, by email or by copying a link. Each of the three
 * public handlers takes a View and first checks the "new-invites" feature toggle. When the toggle
 * is on, the backend creates an invite for that channel and buildMessage formats the text. When it
 * is off, createBranchLink asks Branch for a short URL and formats the same text. Both paths write
 * the shared message field before the SMS or email intent reads it. The group id and name come
 * from the launching intent's extras in onCreate.
 */
package com.sybevex.android.ui.hashtags;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.network.jsonapi.backend.BackendInvite;
import com.sybevex.android.network.jsonapi.backend.CallbackObject;
import com.sybevex.android.network.jsonapi.models.invite.InviteUrl;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.Calendar;
import java.util.Date;

public class HashtagAddMemberInviteActivity extends SybevexActivity {

    private String TAG = "ADDMEMBERINVITE";
    private String tagID;
    private String tagName;
    /**
     * Holds the invitation text from the latest link or backend callback; it starts empty and is
     * overwritten on every build, so each send reads the text from its own request.
     */
    private String message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hashtag_add_member_invite);

        // Without extras both fields stay null; with extras but no "GROUP_ID", tagID becomes ""
        // while a missing "GROUP_NAME" leaves tagName null, which later selects the generic
        // wording.
        if (getIntent() != null && getIntent().getExtras() != null) {
            this.tagName = getIntent().getExtras().getString("GROUP_NAME", null);
            this.tagID = getIntent().getExtras().getString("GROUP_ID", "");
        }

        ImageButton btnBack = findViewById(R.id.btn_back_arrow);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Describes the group to Branch as a private content object plus link properties, then
     * requests a short URL asynchronously; on success it fills message and passes the url to
     * listener, and on error it shows a toast and logs without calling listener.
     */
    private void createBranchLink(Branch.BranchLinkCreateListener listener) {
        // Expiry is one month ahead by calendar month; for example, 31 January becomes the last
        // day of February because Calendar.add clamps the day of month.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 1);
        Date expireTime = cal.getTime();

        // Generic wording used in the title and link texts when no group name was passed.
        String name = "a group";

        if (this.tagName != null) {
            name = this.tagName;
        }

        String title = "You're invited to share photos in " + name + " on Sybevex.\n\nDownload and accept here: ";
        BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier(this.tagID)
                .setTitle(name)
                .setContentDescription(title)
                .setContentImageUrl("https://prionapp.com/img/sybevex.jpg")
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE)
                .setContentExpiration(expireTime);

        // The group id is carried twice, in the deep link path and as hashtag_id, and the resolved
        // name as hashtag_name, so the link itself identifies the group.
        LinkProperties lp = new LinkProperties()
                .setFeature("invite")
                .setChannel("")
                .addControlParameter("$deeplink_path", "invite.photoapp.example/" + this.tagID)
                .addControlParameter("$og_image_url", "https://prionapp.com/img/sybevex.jpg")
                .addControlParameter("$og_title", "Invitation to " + name)
                .addControlParameter("$og_description", "Join the private group " + name + " in Sybevex app.")
                .addControlParameter("hashtag_id", this.tagID)
                .addControlParameter("hashtag_name", name);

        buo.generateShortUrl(this, lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    // Same template as buildMessage except for where the URL comes from, so
                    // wording changes must be made in both places.
                    String groupName = HashtagAddMemberInviteActivity.this.tagName != null ? "the private group " + HashtagAddMemberInviteActivity.this.tagName : "a private group";

                    // The sender line uses the current Parse user's "name" field.
                    HashtagAddMemberInviteActivity.this.message = 
                            "Hi, I'm inviting you to " +
                            groupName + " on Sybevex.\n\n" +
                            "Tap the link to view the invitation and to see the photos:\n" + 
                            url +
                            "\n\n- sent by " +
                            ParseUser.getCurrentUser().getString("name");

                    // pass link back to listener
                    listener.onLinkCreate(url, null);
                } else {
                    // The error path only shows a toast and logs the BranchError message.
                    Toast.makeText(HashtagAddMemberInviteActivity.this.getBaseContext(), HashtagAddMemberInviteActivity.this.getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                    Log.e(HashtagAddMemberInviteActivity.this.TAG, error.getMessage());
                }
            }
        });
    }

    private void buildMessage(InviteUrl inviteUrl) {
        String groupName = this.tagName != null ? "the private group " + this.tagName : "a private group";

        this.message =
                "Hi, I'm inviting you to " +
                groupName + " on Sybevex.\n\n" +
                "Tap the link to view the invitation and to see the photos:\n" + 
                inviteUrl.getUrl() +
                "\n\n- sent by " +
                ParseUser.getCurrentUser().getString("name");
    }

    /**
     * The backend invite is tied to the given channel string ("sms", "email" or "link") and the
     * current tagID; the result or failure arrives through callback.
     */
    private void createBackendInvitation(String channel, CallbackObject<InviteUrl> callback) {
        new BackendInvite(this).create(channel, this.tagID, callback);
    }

    /**
     * Both branches open the SMS composer with message as the body, after building the message
     * from the backend invite or from the Branch link.
     */
    public void inviteSMS(View v) {
        if (SybevexUser.hasFeatureToggle("new-invites")) {
            createBackendInvitation("sms", new CallbackObject<InviteUrl>() {
                @Override
                public void onSuccess(InviteUrl res) throws Exception {
                    HashtagAddMemberInviteActivity.this.buildMessage(res);

                    Log.d(HashtagAddMemberInviteActivity.this.TAG, "SMS: " + HashtagAddMemberInviteActivity.this.message);

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // "smsto:" with no number opens a composer without a recipient, and the text
                    // goes in the "sms_body" extra.
                    intent.setData(Uri.parse("smsto:"));
                    intent.putExtra("sms_body", HashtagAddMemberInviteActivity.this.message);
                    startActivity(intent);
                }

                @Override
                public void onFailure() throws Exception {
                    // The failure toast is posted through runOnUiThread, so it shows on the UI
                    // thread whichever thread reports the failure.
                    HashtagAddMemberInviteActivity.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HashtagAddMemberInviteActivity.this.getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            // The url argument is not read here because createBranchLink has already put it into
            // message before calling this listener.
            createBranchLink(new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    Log.d(HashtagAddMemberInviteActivity.this.TAG, "SMS: " + HashtagAddMemberInviteActivity.this.message);

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto:"));
                    intent.putExtra("sms_body", HashtagAddMemberInviteActivity.this.message);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Same flow as inviteSMS, but the text is sent as an email body under the localized subject.
     */
    public void inviteEmail(View v) {
        if (SybevexUser.hasFeatureToggle("new-invites")) {
            createBackendInvitation("email", new CallbackObject<InviteUrl>() {
                @Override
                public void onSuccess(InviteUrl res) throws Exception {
                    HashtagAddMemberInviteActivity.this.buildMessage(res);
                    Log.d(HashtagAddMemberInviteActivity.this.TAG, "EMAIL: " + HashtagAddMemberInviteActivity.this.message);

                    // The mailto URI has an empty address, so the user picks recipients in the
                    // mail app, chosen through a "Share" chooser.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, HashtagAddMemberInviteActivity.this.getString(R.string.invite_email_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, HashtagAddMemberInviteActivity.this.message);
                    startActivity(Intent.createChooser(intent, "Share"));
                }

                @Override
                public void onFailure() throws Exception {
                    HashtagAddMemberInviteActivity.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HashtagAddMemberInviteActivity.this.getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            createBranchLink(new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    Log.d(HashtagAddMemberInviteActivity.this.TAG, "EMAIL: " + HashtagAddMemberInviteActivity.this.message);

                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, HashtagAddMemberInviteActivity.this.getString(R.string.invite_email_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, HashtagAddMemberInviteActivity.this.message);
                    startActivity(Intent.createChooser(intent, "Share"));
                }
            });
        }
    }

    /**
     * Copies only the bare invite URL to the clipboard; message is not used on either branch.
     */
    public void inviteLink(View v) {
        if (SybevexUser.hasFeatureToggle("new-invites")) {
            createBackendInvitation("link", new CallbackObject<InviteUrl>() {
                @Override
                public void onSuccess(InviteUrl res) throws Exception {
                    // The clipboard write and toast run on the UI thread.
                    HashtagAddMemberInviteActivity.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.d(HashtagAddMemberInviteActivity.this.TAG, "LINK COPIED");

                            ClipboardManager clipboard = (ClipboardManager) getSystemService(HashtagAddMemberInviteActivity.this.CLIPBOARD_SERVICE);
                            // The URL serves as both the clip label and its text.
                            ClipData clip = ClipData.newPlainText(res.getUrl(), res.getUrl());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(HashtagAddMemberInviteActivity.this.getApplicationContext(), HashtagAddMemberInviteActivity.this.getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFailure() throws Exception {
                    HashtagAddMemberInviteActivity.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HashtagAddMemberInviteActivity.this.getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            // On this branch createBranchLink still fills message before calling back, but only
            // the url is copied.
            createBranchLink(new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    Log.d(HashtagAddMemberInviteActivity.this.TAG, "LINK COPIED");

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(HashtagAddMemberInviteActivity.this.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(url, url);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(HashtagAddMemberInviteActivity.this.getApplicationContext(), HashtagAddMemberInviteActivity.this.getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
