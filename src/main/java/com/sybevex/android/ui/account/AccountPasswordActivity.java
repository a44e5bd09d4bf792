/*
 * Changes the current user's password after checking the current one. save() validates the three
 * fields and marks every failing field before deciding whether to go on. If all pass, it logs in
 * again with the stored username and the typed current password, sets the new password on the
 * returned user and saves it. The toolbar progress bar replaces the save button while these calls
 * run. The screen finishes on success, and any failure shows as a wrong-password error on the
 * current field.
 */
package com.sybevex.android.ui.account;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;

public class AccountPasswordActivity extends SybevexActivity {

    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmPassword;

    /**
     * Shares the save button's toolbar slot. toggleProgress keeps exactly one of the two visible.
     */
    private ProgressBar progress;
    private ImageButton toolbarLeft;
    private ImageButton toolbarRight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_password);

        progress = findViewById(R.id.toolbar_progress);

        currentPassword = findViewById(R.id.account_password_current);
        newPassword = findViewById(R.id.account_password_new);
        confirmPassword = findViewById(R.id.account_password_confirm);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarLeft = findViewById(R.id.toolbar_left);
        toolbarRight = findViewById(R.id.toolbar_right);

        toolbarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving and without validating.
                finish();
            }
        });

        toolbarRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Acts only on a real state change, so repeated calls with the same value do nothing. The bar
     * must start exactly INVISIBLE for true to show it; any other starting state matches neither
     * branch.
     */
    public void toggleProgress(boolean v) {
        if (v) {
            if (progress.getVisibility() == View.INVISIBLE) {

                progress.setVisibility(View.VISIBLE);
                toolbarRight.setVisibility(View.INVISIBLE);
            }
        } else if (progress.getVisibility() == View.VISIBLE) {
            progress.setVisibility(View.INVISIBLE);
            toolbarRight.setVisibility(View.VISIBLE);
        }
    }

    public void save() {
        Log.d(TAG, "SAVING");

        // Every check runs even after a failure, so all empty or mismatched fields get an error in
        // one pass.
        boolean error = false;

        // Length is measured after trimming, so input of only spaces counts as empty.
        if (currentPassword.getText().toString().trim().length() == 0) {
            currentPassword.setError(s(R.string.error_password_too_short));
            error = true;
        }

        if (newPassword.getText().toString().trim().length() == 0) {
            newPassword.setError(s(R.string.error_password_too_short));
            error = true;
        }

        if (confirmPassword.getText().toString().trim().length() == 0) {
            confirmPassword.setError(s(R.string.error_password_too_short));
            error = true;
        }

        // The comparison uses the untrimmed text, so "abc " and "abc" fail to match, even though
        // the save below trims.
        if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
            newPassword.setError(s(R.string.error_passwords_match));
            confirmPassword.setError(s(R.string.error_passwords_match));

            error = true;
        }

        if (!error) {
            toggleProgress(true);

            // Logging in again checks the typed current password against the server. A wrong
            // password comes back as an error and goes to the else branch.
            ParseUser.logInInBackground(ParseUser.getCurrentUser().getUsername(), currentPassword.getText().toString(), new LogInCallback() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    if (e == null && object != null) {

                        // Takes the trimmed confirmation. After the equality check above it is the
                        // same as the trimmed new password.
                        object.setPassword(confirmPassword.getText().toString().trim());
                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Restores the save button before either outcome is handled.
                                toggleProgress(false);

                                Log.d(TAG, "DONE");
                                if (e == null) {

                                    Log.d(TAG, "WORKED");
                                    finish();
                                } else {

                                    // A failed save is also shown as a wrong current password.
                                    currentPassword.setError(s(R.string.error_password_wrong));
                                }
                            }
                        });
                    } else {
                        // Failed login: the save button comes back, and the error goes on the
                        // current-password field.
                        toggleProgress(false);

                        currentPassword.setError(s(R.string.error_password_wrong));
                    }
                }
            });

        }
    }
}
