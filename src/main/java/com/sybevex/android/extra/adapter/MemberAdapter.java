/*
 * Feeds an ExpandableListView with a flat list of AddMemberViewModel groups. Each group supplies
 * its own child count, ids, view creation and binding, so the adapter only indexes into items and
 * delegates. The constructor always creates the invite group. addUsers and addGroups store the
 * users group, a groups header and one entry per Hashtag, then call rebuildList, which orders them
 * as invite, users, header, hashtags. Neither method calls notifyDataSetChanged, so the caller has
 * to do that for the list to redraw. Expansion state lives in the models and is updated by
 * onGroupExpanded and onGroupCollapsed.
 */
package com.sybevex.android.extra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.viewmodel.AddMemberViewModel;
import com.sybevex.android.extra.viewmodel.HashtagAddMemberViewModel;
import com.sybevex.android.extra.viewmodel.HeaderAddMemberViewModel;
import com.sybevex.android.extra.viewmodel.InviteMemberViewModel;
import com.sybevex.android.extra.viewmodel.UsersMemberViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This class allows to display {@link AddMemberViewModel} sub-classes into an ExpandableListView
 */
public class MemberAdapter extends BaseExpandableListAdapter {
    public static String          TAG = "UserADAPTER";
    public List<AddMemberViewModel> items;
    /**
     * Returning true tells ExpandableListView the click was handled, so groups at positions 0 and
     * 1 do not expand or collapse on tap, while any other position toggles normally. Position 0 is
     * always the invite group. Position 1 is the users group once addUsers has run, and otherwise
     * the header.
     */
    public ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            return groupPosition == 0 || groupPosition == 1;
        }
    };
    private Context context;
    private HeaderAddMemberViewModel headerAddMemberModel;
    private List<HashtagAddMemberViewModel> hashtagAddMemberViewModelList;
    private InviteMemberViewModel inviteModel;
    private UsersMemberViewModel usersModel;
    private Hashtag hashtag;

    public MemberAdapter(SybevexActivity context, Hashtag hashtag){
        this.context = context;
        this.hashtag = hashtag;
        this.items = new ArrayList<>();
        this.inviteModel = new InviteMemberViewModel(hashtag);
        // Builds items at once, so position 0 holds the invite group before any users or groups
        // arrive.
        rebuildList();
    }

    /**
     * Each call replaces the previous header and hashtag entries, and each entry pairs the
     * adapter's own hashtag with one listed Hashtag. An empty list still adds the header, with no
     * hashtag groups after it.
     */
    public void addGroups(List<Hashtag> list){
        headerAddMemberModel = new HeaderAddMemberViewModel(
            context.getString(R.string.add_member_from_groups));
        hashtagAddMemberViewModelList = new ArrayList<>();
        for (Hashtag h : list) {
            hashtagAddMemberViewModelList.add(new HashtagAddMemberViewModel(hashtag, h));
        }
        rebuildList();
    }

    public void addUsers(List<ParseUser> sybevexUsers, String startStringQuery) {
        usersModel = new UsersMemberViewModel(hashtag, sybevexUsers, startStringQuery);
        rebuildList();
    }

    /**
     * Clearing first and re-adding in a fixed order keeps the positions that onGroupClickListener
     * tests. The users group is forced to expanded on every rebuild.
     */
    private void rebuildList(){
        items.clear();
        if (inviteModel != null){
            items.add(inviteModel);
        }
        if (usersModel != null){
            items.add(usersModel);
            usersModel.setExpanded(true);
        }
        if (headerAddMemberModel != null){
            items.add(headerAddMemberModel);
        }
        if (hashtagAddMemberViewModelList != null){
            items.addAll(hashtagAddMemberViewModelList);
        }
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return items.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).childAt(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return items.get(groupPosition).id();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return items.get(groupPosition).childIdAt(childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        AddMemberViewModel model = items.get(groupPosition);
        // A recycled view is reused only when its tag equals the model's type, so a row built for
        // one kind of group is never bound with another kind's data. Otherwise the model creates a
        // fresh view.
        if (convertView == null || !convertView.getTag().equals(model.type())){
            convertView = model.createView(context);
        }
        model.configureGroupView(context, convertView);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        AddMemberViewModel model = items.get(groupPosition);
        // Follows the same reuse rule as groups, but the type is looked up per child position
        // through childTypeAt.
        if (convertView == null || !convertView.getTag().equals(model.childTypeAt(childPosition))){
            convertView = model.createChildViewAt(context, childPosition);
        }
        model.configureChildView(context, convertView, childPosition);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        items.get(groupPosition).setExpanded(false);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        items.get(groupPosition).setExpanded(true);
    }
    
    public static class MemberAdapterChildType {
        public static int INVITE = 10;
        public static int USER = 20;
    }
    
    public static class MemberAdapterGroupType {
        public static int HEADER = 40;
        public static int HASHTAG = 50;
    }
}
