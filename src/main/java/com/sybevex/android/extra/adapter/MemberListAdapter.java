/*
 * Shows a hashtag's owner, admins and members as one flat list of header and user rows, and lets
 * the current user change roles from per-row dialogs. addMembers splits the given users by object
 * id, drops the owner and admins from the members, and rebuilds viewModels, which getView renders.
 * A tap compares the current user's role with the target's to pick a dialog. Each role change
 * first edits the local lists and rebuilds through addMembers, then sends the change to the
 * server. If the send fails, it calls hashtag.revert() and undoes the local edit. Every change
 * ends with notifyDataSetChanged so the list redraws.
 */
package com.sybevex.android.extra.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.network.Fetch;
import com.sybevex.android.network.GetImage;
import com.sybevex.android.network.Push;
import com.sybevex.android.network.Send;
import com.sybevex.android.ui.hashtags.MemberListAdapterCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MemberListAdapter extends BaseAdapter {

    public static String TAG = "UserADAPTER";
    private Activity activity;

    /**
     * Row type codes, stored in each MemberListViewModel and returned by getItemViewType.
     */
    private static final int HEADER = -1;
    private static final int USER = -2;

    private Hashtag hashtag;
    private MemberListAdapterCallback listener;

    /**
     * The lists give the display order, and the id sets answer isAdmin and isMember by object id.
     * addMembers rebuilds both together.
     */
    private List<ParseUser> admins = new ArrayList<>();
    private List<ParseUser> members = new ArrayList<>();
    private Set<String> adminsIds = new HashSet<>();
    private Set<String> membersIds = new HashSet<>();
    private List<MemberListViewModel> viewModels = new ArrayList<>();
    private String ownerId;
    private ParseUser owner;

    public MemberListAdapter(Activity activity, Hashtag hashtag, MemberListAdapterCallback listener) {
        super();
        this.activity = activity;
        this.hashtag = hashtag;
        this.listener = listener;
    }

    /**
     * owner must be non-null, because its object id is read at once. Both id sets are rebuilt on
     * every call. A null admins argument keeps the previous admins list but leaves its id set
     * empty. A null members argument leaves the members list and its ids unchanged.
     */
    public void addMembers(ParseUser owner, List<ParseUser> admins, List<ParseUser> members) {
        this.owner = owner;

        this.ownerId = owner.getObjectId();

        Set<String> adminsIds = new HashSet<>();
        if (admins != null) {
            this.admins = new ArrayList<>(admins);
            for (ParseUser admin : admins) {
                adminsIds.add(admin.getObjectId());
            }
        }
        this.adminsIds = adminsIds;

        // Example: with owner A, admins [B] and members [A, B, C], only C is kept. A is the owner,
        // and B is already in adminsIds, which has to be filled before this loop runs.
        if (members != null) {
            //remove admins and owner from member list
            List<ParseUser> providedMembers = new ArrayList<>();
            Set<String> providedMembersIds = new HashSet<>();
            for (ParseUser member : members) {
                String memberId = member.getObjectId();
                if (!this.adminsIds.contains(memberId) && !this.ownerId.equals(memberId)) {
                    providedMembersIds.add(memberId);
                    providedMembers.add(member);
                }
            }
            this.members = providedMembers;
            this.membersIds = providedMembersIds;
        }

        // With that example the rows become Owner header, A, Admins header, B, Members header, C.
        // The Admins header is skipped when there are no admins, but the Members header is always
        // added.
        viewModels.clear();
        viewModels.add(new MemberListViewModel(HEADER, activity.getString(R.string.owner), null));
        viewModels.add(new MemberListViewModel(USER, null, owner));

        if (this.admins.size() > 0) {
            viewModels.add(new MemberListViewModel(HEADER, activity.getString(R.string.admins), null));
            for (ParseUser admin : this.admins) {
                viewModels.add(new MemberListViewModel(USER, null, admin));
            }
        }

        viewModels.add(new MemberListViewModel(HEADER, activity.getString(R.string.members), null));
        for (ParseUser member : this.members) {
            viewModels.add(new MemberListViewModel(USER, null, member));
        }
    }

    @Override
    public int getCount() {
        return viewModels.size();
    }

    @Override
    public Object getItem(int position) {
        return viewModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever addMembers reorders rows.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Gives -1 for header rows and -2 for user rows, read straight from the row's view model.
        return ((MemberListViewModel)getItem(position)).type;
    }

    static class ViewHolder {
        CircleImageView img;
        ImageView more;
        TextView title;
        LinearLayout holder;
        LinearLayout wrapper;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        final MemberListViewModel viewModel = (MemberListViewModel) getItem(position);

        // The layout is chosen from the row type only when no recycled view is passed in. A
        // recycled view is used as it comes.
        if (rowView == null) {
            if (viewModel.type == HEADER) {
                rowView = View.inflate(activity.getBaseContext(), R.layout.hashtag_members_list_header,
                        null);
            } else {
                rowView = View.inflate(activity.getBaseContext(), R.layout.hashtag_members_list_item,
                        null);
            }
        }

        // The holder is cached in the view's tag, but its fields are looked up again on every call
        // for the current row type.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
        }

        if (viewModel.type == HEADER) {
            holder.title = (TextView) rowView.findViewById(R.id.hashtag_members_header_title);
            holder.title.setText(viewModel.title);
        } else {
            final ParseUser myUser = ParseUser.getCurrentUser();
            final ParseUser targetUser = viewModel.user;

            holder.img = (CircleImageView) rowView.findViewById(R.id.member_list_item_img);
            holder.more = (ImageView) rowView.findViewById(R.id.member_list_item_more);
            holder.title = (TextView) rowView.findViewById(R.id.member_list_item_title);
            holder.holder = (LinearLayout) rowView.findViewById(R.id.member_list_item_holder);
            holder.wrapper = (LinearLayout) rowView.findViewById(R.id.hashtag_list_item);

            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the
            // indicator shows.
            holder.more.setVisibility(shouldShowMoreIndicator(myUser, targetUser) ? View.VISIBLE : View.INVISIBLE);

            final ViewHolder finalHolder = holder;
            // Fetches only the name and thumbnail keys of the target user and applies them in the
            // UI callback. The holder is copied to a final local because the callback may run
            // after getView returns.
            Fetch.parseObjectkeysForUI(targetUser, new Fetch.UICallback<ParseUser>() {
                @Override
                public void performUIActions(ParseUser result) {
                    finalHolder.title.setText(result.getString("name"));

                    GetImage.setImage(activity, result.getParseFile("thumbnailProfilePicture"),
                            finalHolder.img);
                }
            }, "name", "thumbnailProfilePicture");

            // Picks the dialog from the two roles: owner tapping an admin, owner tapping a plain
            // member, or admin tapping a plain member. Any other pairing does nothing. Because
            // members never holds the owner or admins, isMember here means a plain member.
            holder.holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOwner(myUser) && isAdmin(targetUser)) {
                        showOwnerToAdminAlert(myUser, targetUser);
                    } else if (isOwner(myUser) && isMember(targetUser)) {
                        showOwnerToMemberAlert(myUser, targetUser);
                    } else if (isAdmin(myUser) && isMember(targetUser)) {
                        showAdminToMemberAlert(myUser, targetUser);
                    }
                }
            });
        }

        rowView.setTag(holder);

        return rowView;
    }

    /**
     * Example: an owner sees the indicator on every row but their own, an admin sees it only on
     * plain members, and a plain member sees it only on the owner.
     */
    private boolean shouldShowMoreIndicator(ParseUser myUser, ParseUser targetUser) {
        if (myUser.getObjectId().equals(targetUser.getObjectId())) {
            // you shall have no indicator on yourself
            return false;
        }
        if (isOwner(myUser)) {
            return true;
        }
        if (isAdmin(myUser) && isMember(targetUser)) {
            return true;
        }
        if (isMember(myUser) && isOwner(targetUser)) {
            return true;
        }
        return false;
    }

    private void showOwnerToMemberAlert(final ParseUser myUser, final ParseUser targetUser) {

        // items and funcs are filled together, so funcs maps a clicked position to an action code:
        // 1 makes the user an admin and 2 removes them. If canChangeAdminStatus is false, only
        // remove is listed, so position 0 maps to code 2. If both checks fail, the dialog shows
        // only Cancel.
        List<String> items = new ArrayList<>();
        final List<Integer> funcs = new ArrayList<>();

        if (SybevexUser.canChangeAdminStatus(hashtag)) {
            items.add(activity.getString(R.string.make_admin));
            funcs.add(1);
        }

        if (SybevexUser.canChangeMembership(hashtag, myUser)) {
            items.add(activity.getString(R.string.remove_member));
            funcs.add(2);
        }

        CharSequence[] cs = new CharSequence[items.size()];

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(targetUser.getString("name"));

        builder.setItems(items.toArray(cs), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (funcs.get(item) == 1) {
                    makeAdminUser(targetUser);
                } else if (funcs.get(item) == 2) {
                    showRemoveUserConfirmation(targetUser);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showOwnerToAdminAlert(final ParseUser myUser, final ParseUser targetUser) {

        // Uses the same position-to-code mapping as the owner-to-member dialog, except that code 1
        // here removes the admin role.
        List<String> items = new ArrayList<>();
        final List<Integer> funcs = new ArrayList<>();

        if (SybevexUser.canChangeAdminStatus(hashtag)) {
            items.add(activity.getString(R.string.remove_admin));
            funcs.add(1);
        }

        if (SybevexUser.canChangeMembership(hashtag, myUser)) {
            items.add(activity.getString(R.string.remove_member));
            funcs.add(2);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(targetUser.getString("name"));

        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (funcs.get(item) == 1) {
                    removeAdminUser(targetUser);
                } else if (funcs.get(item) == 2) {
                    showRemoveUserConfirmation(targetUser);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showAdminToMemberAlert(final ParseUser myUser, final ParseUser targetUser) {

        // Only one option can be listed, so position 0 always means remove. When
        // canChangeMembership is false the list is empty and only Cancel remains.
        List<String> items = new ArrayList<>();

        if (SybevexUser.canChangeMembership(hashtag, myUser)) {
            items.add(activity.getString(R.string.remove_member));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(targetUser.getString("name"));

        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (item == 0) {
                    showRemoveUserConfirmation(targetUser);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showRemoveUserConfirmation(final ParseUser targetUser) {

        AlertDialog.Builder confirmRemoval = new AlertDialog.Builder(activity,
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        confirmRemoval.setTitle(R.string.member_remove_title);
        // The child-group message is used only for a simple member of a hashtag whose groupType is
        // "child-group". A null groupType falls back to the general message.
        if (this.hashtag.isSimpleMember(targetUser)
                && this.hashtag.groupType() != null
                && this.hashtag.groupType().equals("child-group")) {
            confirmRemoval.setMessage(R.string.remove_member_child_group_body);
        } else {
            confirmRemoval.setMessage(R.string.member_remove_message);
        }

        // Read when the dialog is built, before the optimistic edit, so the undo on failure knows
        // whether to put the user back among the admins.
        final Boolean isAdmin = this.hashtag.isAdmin(targetUser);

        confirmRemoval.setPositiveButton(R.string.member_remove_confirm, new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        //refresh without targeted user
                        MemberListAdapter.this.members.remove(targetUser);
                        if (isAdmin) {
                            MemberListAdapter.this.admins.remove(targetUser);
                        }
                        // The lists are edited before the server call so the user disappears at
                        // once. addMembers then rebuilds the id sets and rows from the shortened
                        // lists.
                        MemberListAdapter.this.addMembers(MemberListAdapter.this.owner,
                                MemberListAdapter.this.admins,
                                MemberListAdapter.this.members);
                        MemberListAdapter.this.notifyDataSetChanged();

                        // On success the listener is told, and a push about the removal is sent
                        // whose result is only logged. On failure the hashtag is reverted and the
                        // user is appended back, so they can reappear at a different position than
                        // before.
                        Send.removeUser(MemberListAdapter.this.hashtag, targetUser, new
                                SaveCallback() {

                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            MemberListAdapter.this.listener.update();

                                            Push.removeUserFromHashtag(MemberListAdapter.this
                                                    .activity.getBaseContext(), MemberListAdapter
                                                            .this.hashtag, targetUser, new
                                                            SendCallback() {

                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {
                                                                Log.d(MemberListAdapter.TAG, "Push sent successfully!");
                                                            } else {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                        } else {
                                            //revert with old user
                                            MemberListAdapter.this.hashtag.revert();

                                            MemberListAdapter.this.members.add(targetUser);
                                            if (isAdmin) {
                                                MemberListAdapter.this.admins.add(targetUser);
                                            }
                                            MemberListAdapter.this.addMembers(MemberListAdapter
                                                    .this.owner,
                                                    MemberListAdapter.this.admins,
                                                    MemberListAdapter.this.members);
                                            MemberListAdapter.this.notifyDataSetChanged();

                                            e.printStackTrace();
                                        }
                                    }
                                });
                    }
                });
        confirmRemoval.setNegativeButton(R.string.cancel, null);
        confirmRemoval.show();
    }


    /**
     * Moves the user from members to admins locally and redraws before Send.makeUserAdmin
     * finishes. The continuation runs on Task.UI_THREAD_EXECUTOR, so the rollback can touch the
     * adapter and show a Toast. A faulted or cancelled task reverts the hashtag and moves the user
     * back.
     */
    private void makeAdminUser(final ParseUser user) {

        //refresh with user as admin
        this.members.remove(user);
        this.admins.add(user);
        // addMembers also filters the new admin out of members, because their id is now in
        // adminsIds.
        this.addMembers(this.owner, this.admins, this.members);
        this.notifyDataSetChanged();

        Send.makeUserAdmin(this.hashtag, user).continueWith(new Continuation<Void, Void>() {

            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isFaulted() || task.isCancelled()) {
                    //revert with old user
                    MemberListAdapter.this.hashtag.revert();
                    MemberListAdapter.this.members.add(user);
                    MemberListAdapter.this.admins.remove(user);
                    MemberListAdapter.this.addMembers(MemberListAdapter.this.owner,
                            MemberListAdapter.this.admins,
                            MemberListAdapter.this.members);
                    MemberListAdapter.this.notifyDataSetChanged();

                    Toast.makeText(MemberListAdapter.this.activity,
                            "Could not add user as admin, please try again", Toast.LENGTH_LONG)
                            .show();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * Does the reverse of makeAdminUser: it moves the user from admins to members locally, then
     * sends the change. A faulted or cancelled task reverts the hashtag and restores the admin
     * role on the UI thread.
     */
    private void removeAdminUser(final ParseUser user) {

        //refresh with user as a member and not admin
        this.members.add(user);
        this.admins.remove(user);
        // addMembers builds adminsIds from the shortened admins list before filtering, so the
        // member filter keeps this user.
        this.addMembers(this.owner, this.admins, this.members);
        this.notifyDataSetChanged();

        Send.removeUserAdmin(this.hashtag, user).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isFaulted() || task.isCancelled()) {
                    //revert with old admin
                    MemberListAdapter.this.hashtag.revert();
                    MemberListAdapter.this.members.remove(user);
                    MemberListAdapter.this.admins.add(user);
                    MemberListAdapter.this.addMembers(MemberListAdapter.this.owner,
                            MemberListAdapter.this.admins,
                            MemberListAdapter.this.members);
                    MemberListAdapter.this.notifyDataSetChanged();

                    Toast.makeText(MemberListAdapter.this.activity,
                            "Could not add user as admin, please try again", Toast.LENGTH_LONG).show();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * The role checks compare object ids with the sets built by addMembers, so they reflect the
     * last rebuild.
     */
    private boolean isMember(ParseUser user) {
        String memberId = user.getObjectId();
        return this.membersIds.contains(memberId);
    }

    private boolean isAdmin(ParseUser user) {
        String adminId = user.getObjectId();
        return this.adminsIds.contains(adminId);
    }

    private boolean isOwner(ParseUser user) {
        return user.getObjectId().equals(this.ownerId);
    }

    /**
     * Header rows carry a title and a null user, and user rows carry a user and a null title.
     */
    private class MemberListViewModel {
        int type;
        String title;
        ParseUser user;

        MemberListViewModel(int type, String title, ParseUser user) {
            this.type = type;
            this.title = title;
            this.user = user;
        }
    }
}
