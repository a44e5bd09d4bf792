/*
 * Form for creating a hashtag group from a name and an intro text. Tapping save checks that the
 * name is not empty and does not match any name in DataStore.hashtags. It then builds a Parse
 * Hashtag with the creator, intro text and name, and saves it in the background. On success the
 * new object is stored in the static newlyCreatedHashtag, the result is set to 1 and the screen
 * closes, so the caller can pick the group up. An info button opens an explanatory dialog.
 */
package com.sybevex.android.ui.hashtags;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.DataStore;
import com.sybevex.android.extra.model.Hashtag;

public class HashtagCreateActivity extends SybevexActivity implements View.OnClickListener{

    private EditText inputHashtag;
    private EditText inputDescription;

    /**
     * Static handoff to the caller; written only after a successful save and left in place until
     * the next one.
     */
    public static Hashtag newlyCreatedHashtag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hashtag_create);

        ImageButton btnBack = findViewById(R.id.btn_back_arrow);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.inputHashtag = findViewById(R.id.hashtag_create_hashtag);
        this.inputDescription = findViewById(R.id.hashtag_create_description);
        Button btnSave = findViewById(R.id.hashtag_create_create);
        btnSave.setOnClickListener(this);

        ImageButton btnInfo = findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                final View dialogLayout = inflater.inflate(R.layout.alert_hashtag_info, null);

                Button btnOk = dialogLayout.findViewById(R.id.btn_info_ok);

                // builder.show() returns the dialog it shows, so the OK button can dismiss that
                // same instance.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(dialogLayout);

                final AlertDialog alert = builder.show();

                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The name is checked as typed, without trimming and case-sensitive, so "Trip" and "trip"
        // count as different names and " trip" differs from "trip".
        final String tag = inputHashtag.getText().toString();
        final String introText = inputDescription.getText().toString();

        if(tag.length() > 0) {

            boolean namealreadyinuse = false;
            // When DataStore.hashtags is null, no duplicate check runs and any non-empty name is
            // accepted.
            if(DataStore.hashtags != null) {
                for (Hashtag hashtag : DataStore.hashtags) {
                    if (hashtag.name().equals(tag)) {
                        namealreadyinuse = true;
                        break;
                    }
                }
            }
            if(!namealreadyinuse) {
                // ParseObject.create builds an instance of the registered Hashtag subclass and not
                // a plain ParseObject.
                final Hashtag newHashtag = ParseObject.create(Hashtag.class);
                newHashtag.put("createdBy", ParseUser.getCurrentUser());
                newHashtag.put("introText", introText);
                newHashtag.put("name", tag);
                // The screen stays open while the save runs. A failed save leaves it open and shows
                // the error message.
                newHashtag.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            HashtagCreateActivity.newlyCreatedHashtag = newHashtag;
                            // Result code 1, not Activity.RESULT_OK (-1), so the caller must
                            // compare against 1.
                            setResult(1);
                            finish();
                        } else {
                            e.printStackTrace();
                            Toast.makeText(HashtagCreateActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
            else {
                inputHashtag.setError(getString(R.string.error_hashtag_exists));
            }
        }
        else {
            inputHashtag.setError(getString(R.string.error_hashtag_empty));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard through the focused view's window token when leaving the screen;
        // if nothing has focus, nothing happens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
