/*
 * Lists every hashtag for the logged-in user and returns the one tapped. The list starts empty and
 * is replaced when the fetch completes. A tap stores the chosen hashtag in a shared static field
 * instead of an intent extra. It then sets result code 1 and closes the screen.
 */
package com.sybevex.android.ui.photo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.TempClass;
import com.sybevex.android.extra.adapter.HashtagListSmallAdapter;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.network.Fetch;

import java.util.ArrayList;
import java.util.List;

public class PhotoHashtagsActivity extends SybevexActivity implements AdapterView.OnItemClickListener {
    private HashtagListSmallAdapter adapter;
    private ImageButton toolbarBack;
    private ListView listView;
    /**
     * Starts empty, so the list shows no rows until the fetch succeeds.
     */
    private List<Hashtag> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_hashtags);

        toolbarBack = (ImageButton) findViewById(R.id.toolbar_back);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.list);

        adapter = new HashtagListSmallAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        getItems();

    }

    private void getItems() {
        // Without a logged-in user nothing is fetched and the list stays empty.
        if (ParseUser.getCurrentUser() == null) return;

        Fetch.hashtagsAll(new FindCallback<Hashtag>() {
            @Override
            public void done(List<Hashtag> objects, ParseException e) {
                if (objects != null) {
                    // items and the adapter are replaced together, so a tapped position indexes
                    // the same list that is on screen.
                    items = objects;
                    adapter = new HashtagListSmallAdapter(PhotoHashtagsActivity.this, items);
                    listView.setAdapter(adapter);
                }
                // A null result keeps the previous items. An error is printed and shown to the user.
                if (e != null) {
                    e.printStackTrace();
                    Toast.makeText(PhotoHashtagsActivity.this, "Could not load hashtags", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The choice travels through this static field; result code 1 signals that it was set.
        TempClass.selectedHashtagFromList = items.get(position);
        setResult(1);
        finish();
    }
}
