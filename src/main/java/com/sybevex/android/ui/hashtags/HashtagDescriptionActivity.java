/*
 * Edits the intro text of the group held in the static hashtag field, which the caller must set
 * before starting this screen. onCreate closes the screen when that field is null and otherwise
 * fills the input with the current text. Saving writes introText and saves in the background. On
 * success it sends an activity record via Send and a push via Push, then closes the screen without
 * waiting for either.
 */
package com.sybevex.android.ui.hashtags;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.parse.SendCallback;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.network.Push;
import com.sybevex.android.network.Send;

public class HashtagDescriptionActivity extends SybevexActivity implements View.OnClickListener {

    private ProgressBar progress;
    private ImageButton back;
    private EditText input;
    private Button btnSave;

    /**
     * Static handoff from the caller and the object that save modifies in place.
     */
    public static Hashtag hashtag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hashtag_description);

        this.progress = findViewById(R.id.toolbar_progress);
        this.back = findViewById(R.id.btn_back_arrow);
        this.input = findViewById(R.id.hashtag_description);
        this.btnSave = findViewById(R.id.hashtag_description_save);
        this.btnSave.setOnClickListener(this);

        this.back.setOnClickListener(this.finisher);

        // finish() does not end onCreate early, but the listeners above are already attached, and
        // no field is read after this point.
        if(hashtag == null) {
            this.finish();
        }
        else {
            if(hashtag.introText() != null) {
                this.input.setText(hashtag.introText());
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Only the save button is routed here; the back button uses the base activity's finisher.
        if(view == this.btnSave) {
            this.save(view);
        }
    }

    public void save(View view) {
        // The progress bar is hidden in the callback whether or not the save succeeds; on failure
        // the screen stays open with the edited text and no message.
        this.progress.setVisibility(View.VISIBLE);
        this.hashtag.put("introText", this.input.getText().toString());
        this.hashtag.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                HashtagDescriptionActivity.this.progress.setVisibility(View.INVISIBLE);

                if (e == null) {

                    // Both notifications go out only after a successful save, and their results
                    // are only logged.
                    Send.hashtagChanged(HashtagDescriptionActivity.this.hashtag, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.d(TAG, "Hashtag edited activity sent!");
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });
                    Push.hashtagChanged(getBaseContext(), HashtagDescriptionActivity.hashtag, new SendCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.d(TAG, "Hashtag edited push sent!");
                            } else {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Closes right after starting the notifications, without waiting for their
                    // callbacks.
                    HashtagDescriptionActivity.this.finish();
                }
            }
        });
    }
}
