/*
 * Lists the comments on the static photo, with the photo's caption shown as the first row.
 * getComments fetches the comments and rebuilds the list and adapter on each load; pull-to-refresh
 * and deletes both call it again. A long press on a comment by the current user, or by anyone when
 * the user is admin or owner of the photo, slides the row left to reveal its delete area. The next
 * touch slides it back. Leaving by back or the toolbar returns the photo id with RESULT_OK.
 */
package com.sybevex.android.ui.photo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.adapter.CommentAdapter;
import com.sybevex.android.extra.model.Activities;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.network.Fetch;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends SybevexActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Must be set before the activity starts; onCreate and the fetch callback both read it.
     */
    public static Photo photo;

    private ListView list;
    private CommentAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<Activities> activitiesWithPost;
    /**
     * Set by setIsAdmin; it lets the user act on every comment's row, not only their own.
     */
    private boolean isAdmin;
    /**
     * Read from the "origin" extra, default 0, and later used as the result code after a delete.
     */
    private int origin = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_comments);
        if (photo == null) finish();

        initExtras();
        initToolbar();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.view_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent, R.color.primary);

        list = (ListView) findViewById(R.id.comments_list);
        list.setOnItemLongClickListener(this);
        list.setOnItemClickListener(this);

        getComments();
        setIsAdmin();
    }

    private void initExtras() {
        try {
            if (getIntent() != null) {
                origin = getIntent().getIntExtra("origin", 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The "ID" extra matches the key ImagePreviewActivity reads when it handles request code
        // 1600.
        data.putExtra("ID", photo.getObjectId());
        setResult(RESULT_OK, data);
        finish();
        super.onBackPressed();
    }

    public void initToolbar() {
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        ImageButton toolbarBack = (ImageButton) findViewById(R.id.toolbar_back);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("ID", photo.getObjectId());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        toolbarTitle.setText(R.string.dialog_edit_comments);
    }

    public void getComments() {
        swipeRefreshLayout.setRefreshing(true);

        Fetch.comments(photo, -1, true, new FindCallback<Activities>() {
            @Override
            public void done(List<Activities> objects, ParseException e) {
                if (photo == null) finish();

                else if (e == null && objects != null) {
                    // A new list on each load, so a refresh replaces the rows rather than
                    // appending to them.
                    activitiesWithPost = new ArrayList<>();
                    // The photo's own caption is shown as the first comment
                    if (photo.comment().length() > 0) {
                        // An in-memory object that is never saved; it only carries the caption,
                        // author and time, so the adapter can draw the caption like any other
                        // comment.
                        Activities activity = ParseObject.createWithoutData(Activities.class, "12354679");
                        activity.put("content", photo.comment());
                        activity.put("fromUser", photo.createdBy());
                        activity.put("createdAt", photo.getCreatedAt());
                        activitiesWithPost.add(activity);
                    }

                    activitiesWithPost.addAll(objects);

                    // A new adapter is created on each load rather than updated in place.
                    adapter = new CommentAdapter(CommentActivity.this, photo, activitiesWithPost);
                    list.setAdapter(adapter);
                } else if (e != null) Log.e(TAG, e.toString());

                // Reached on success, error and null results alike, so the spinner always stops.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        getComments();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        try {

            // CommentAdapter stores each row's ViewHolder as the view's tag.
            final CommentAdapter.ViewHolder holder = (CommentAdapter.ViewHolder) view.getTag();
            // The delete button's width is the distance the row slides, both out and back.
            final int width = holder.delete.getWidth();

            // For any other user's comment nothing happens, but the press is still consumed below.
            if (adapter.getItem(position).fromUser().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) || isAdmin) {
                adapter.setItemExpanded(position);
                holder.deleteHolder.setVisibility(View.VISIBLE);
                holder.holder.animate().translationXBy(-width).start();

                // The listener removes itself, so only the first touch after expanding closes the
                // row. The delete area is hidden after 200 ms, the same as the slide-back
                // duration, so it stays visible until the row covers it.
                holder.holder.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        holder.holder.animate().translationXBy(width).setDuration(200L).start();
                        holder.holder.setOnTouchListener(null);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.deleteHolder.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }, 200L);

                        adapter.setItemCollapsed(position);
                        return true;
                    }
                });
            }
        } catch (Exception ex) {
            // Any failure, such as a missing tag or author, is printed and the long press is still
            // consumed.
            ex.printStackTrace();
        }
        // Returning true keeps the long press from also being handled as a click.
        return true;
    }

    public void deleteComment(Activities activity) {
        activity.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // The result code and the reload both run whether or not the delete failed.
                setResult(origin);
                getComments();
            }
        });
    }

    public void setIsAdmin() {
        if (photo != null && photo.isAdminOrOwner(ParseUser.getCurrentUser())) {
            isAdmin = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
