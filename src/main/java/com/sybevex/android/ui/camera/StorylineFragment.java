/*
 * Shows an editor for a storyline text, built from the storyline_edit layout. onViewCreated wires
 * the two toolbar buttons and fills the field from the activity intent's "storyline" extra. OK
 * passes the typed text to the hosting LibraryActivity through userUpdatedStoryline, while cancel
 * puts back the value of the activity's getStoryline. Both buttons hide the keyboard first and
 * then ask the activity to hide this fragment. The host must be a LibraryActivity, because each
 * button casts getActivity() to it.
 */
package com.sybevex.android.ui.camera;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.sybevex.android.SybevexFragment;
import com.sybevex.android.R;

public class StorylineFragment extends SybevexFragment {
    private Button cancelButton;
    private Button okButton;
    private TextInputEditText textInput;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.storyline_edit, container, false);
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.cancelButton = view.findViewById(R.id.toolbar_cancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                // Restoring the field here means it no longer holds the edit that was just
                // discarded.
                textInput.setText(((LibraryActivity) getActivity()).getStoryline());
                ((LibraryActivity) getActivity()).hideStorylineFragment();
            }
        });
        this.okButton = view.findViewById(R.id.toolbar_ok);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                ((LibraryActivity) getActivity()).userUpdatedStoryline(String.valueOf(textInput.getText()));
                ((LibraryActivity) getActivity()).hideStorylineFragment();
            }
        });
        // Assigned after the listeners are set; they only read textInput when clicked, and by then
        // it is set.
        this.textInput = view.findViewById(R.id.text_input);
        this.textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        resetStoryline();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void resetStoryline() {
        String storyline = getActivity().getIntent().getStringExtra("storyline");
        // A missing extra gives an empty field instead of null text.
        if (storyline != null) {
            this.textInput.setText(storyline);
        } else {
            this.textInput.setText("");
        }
    }
}
