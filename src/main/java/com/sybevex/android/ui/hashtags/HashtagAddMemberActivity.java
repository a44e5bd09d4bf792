/*
 * Lets the user search for people to add to the group held in the static hashtag field, which the
 * caller sets before it starts this activity. The MemberAdapter first holds the groups from
 * DataStore.hashtags, with the first group expanded. Typing or pressing Enter or Done runs a
 * backend search once the input has at least three characters. Each result becomes an unsaved
 * ParseUser that is added to the adapter under a search-results heading, and the second group is
 * expanded.
 */
package com.sybevex.android.ui.hashtags;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.DataStore;
import com.sybevex.android.extra.adapter.MemberAdapter;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.network.jsonapi.backend.BackendSearch;
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackArray;
import com.sybevex.android.network.jsonapi.models.search.User;

import java.util.ArrayList;
import java.util.List;

import moe.banana.jsonapi2.ArrayDocument;

public class HashtagAddMemberActivity extends SybevexActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ExpandableListView listView;
    private EditText input;
    /**
     * Static hand-off from HashtagActivity. It must be set before this activity is created,
     * because the adapter is built from it in onCreate.
     */
    public static Hashtag hashtag;
    private MemberAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hashtag_add_member);

        initToolbar();

        listView = (ExpandableListView) findViewById(R.id.hashtag_add_member_list);
        input = (EditText) findViewById(R.id.hashtag_add_member_input);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false keeps the editor's default handling of the action.
                if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    getItems();
                }
                return false;
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every edit, so each change to an input of three or more characters
                // sends a new search.
                getItems();
            }
        });

        if (adapter == null) {
            adapter = new MemberAdapter(this, hashtag);
            adapter.addGroups(DataStore.hashtags);
        }
        listView.setAdapter(adapter);
        // The adapter's first group is expanded from the start. setGroupIndicator(null) removes
        // the default expand arrow.
        listView.expandGroup(0, false);
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(adapter.onGroupClickListener);
    }

    public void initToolbar() {
        // Toolbar back arrow -> finish() activity
        ImageButton back = (ImageButton) findViewById(R.id.toolbar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Check entry of search field before triggering search.
    public void getItems() {
        // The search runs only for three or more characters. For example, "ab" does nothing and
        // "abc" searches.
        if (input.getText().toString().length() >= 3) {
            getSearchItems();
        }
    }

    // Initiate query to retrieve search results & populate Adapter to display list.
    public void getSearchItems() {
            BackendSearch backendSearch = new BackendSearch(this);
            backendSearch.search(input.getText().toString(), new JSONAPICallbackArray<User>() {
                @Override
                public void onSuccess(ArrayDocument<User> elements) {
                    final List<ParseUser> members = new ArrayList<ParseUser>();
                    for (User element : elements) {
                        // Each result becomes a local ParseUser that carries only the objectId, a
                        // name and an optional img, which is enough for the adapter to show a row.
                        ParseUser user = new ParseUser();
                        user.setObjectId(element.parseId);
                        user.put("name", element.name);
                        if (element.image != null) {
                            user.put("img", element.image);
                        }
                        members.add(user);
                    }
                    // Adapter changes and the expansion of the second group are posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addUsers(members, getString(R.string.search_results));
                            adapter.notifyDataSetChanged();
                            listView.expandGroup(1, false);
                        }
                    });
                }

                @Override
                public void onClientError(Integer code, String errors) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void onFailure() {
                    throw new UnsupportedOperationException();
                }
            });
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh runs the same length-checked search again.
        getItems();
    }
}
