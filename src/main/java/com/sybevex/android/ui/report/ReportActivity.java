/*
 * Shows the report menu for the photo in the static field and passes that photo to
 * ReportInnerActivity as either a content or a user report. It launches the inner screen for a
 * result and closes itself once a report has been sent, so both screens leave together.
 */
package com.sybevex.android.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.Photo;

public class ReportActivity extends SybevexActivity {

    /**
     * Request code checked in onActivityResult to recognise the inner report screen's reply.
     */
    public static final int RESULT_REPORT = 123;

    /**
     * The caller must set this before starting the activity; it is passed on to
     * ReportInnerActivity before each launch.
     */
    public static Photo photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);

        // Title
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.report_title));

        // Close button
        ImageButton close = (ImageButton) findViewById(R.id.toolbar_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void reportContent(View sender) {
        ReportInnerActivity.reportUser = false;
        ReportInnerActivity.photo = photo;
        startActivityForResult(new Intent(ReportActivity.this, ReportInnerActivity.class), RESULT_REPORT);
    }

    public void reportUser(View sender) {
        ReportInnerActivity.reportUser = true;
        ReportInnerActivity.photo = photo;
        startActivityForResult(new Intent(ReportActivity.this, ReportInnerActivity.class), RESULT_REPORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ReportInnerActivity sets result 1 only after a successful save, while closing it returns
        // 0, so the menu stays open for another choice.
        if (requestCode == RESULT_REPORT && resultCode > 0) {
            finish();
        }
    }
}
