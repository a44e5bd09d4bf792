/*
 * Collects a free-text reason and saves it as a Report object in the Parse backend, linked to the
 * current user, the photo and, when known, the photo's creator. The caller sets the static photo
 * and reportUser fields before starting it. sendReport checks the text and, when the photo has a
 * creator, fetches that user first; doReport then builds and saves the record. On a successful
 * save it returns result 1 and finishes; on failure it shows an error on the text field.
 */
package com.sybevex.android.ui.report;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.Report;

public class ReportInnerActivity extends SybevexActivity {

    public static Photo photo;
    /**
     * Chooses the stored type: true gives "user" and false gives "content".
     */
    public static boolean reportUser = true;

    private EditText input;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_inner);

        input = (EditText) findViewById(R.id.report_edit);

        progress = (ProgressBar) findViewById(R.id.toolbar_progress);
        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.report_title));

        ImageButton close = (ImageButton) findViewById(R.id.toolbar_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void sendReport(View sender) {
        // Whitespace-only text such as "   " trims to length 0, so nothing is sent.
        if (input.getText().toString().trim().length() > 0) {
            progress.setVisibility(View.VISIBLE);

            if (photo.createdBy() != null) {
                // The creator is fetched before saving, and doReport runs only when the fetch
                // returns a user with no error.
                photo.createdBy().fetchInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser parseUser, ParseException e) {
                        if (parseUser != null && e == null) {
                            doReport();
                        }
                    }
                });
            } else {
                doReport();
            }
        }
    }

    public void doReport() {
        final Report report = ParseObject.create(Report.class);
        report.put("fromUser", ParseUser.getCurrentUser());
        // The untrimmed text is stored; the trim above only decides whether to send.
        report.put("message", input.getText().toString());
        if (photo.createdBy() != null) {
            report.put("toUser", photo.createdBy());
        }
        report.put("type", reportUser ? "user" : "content");
        report.put("photo", photo);
        report.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                progress.setVisibility(View.INVISIBLE);
                if (e == null) {
                    // ReportActivity treats any result above 0 as success and closes as well.
                    setResult(1);
                    finish();
                } else {
                    input.setError(getString(R.string.error_unknown));
                }
            }
        });
    }
}
