/*
 * Lets the user compose a text post on a colored background and returns it as a square JPEG.
 * onCreate loads an optional TextPost extra and an existingId, then opens the input dialog;
 * tapping the text reopens it. The dialog's OK copies the text into the autofit view, and for an
 * existing post a DELETE button returns RESULT_DELETE_TEXT_POST. The right toolbar button renders
 * the view into a bitmap, writes it to a temp file and returns the file path plus the text, color
 * and size, so the post can be loaded again later.
 */
package com.sybevex.android.ui.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.ImgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.grantland.widget.AutofitTextView;

public class TextPostActivity extends SybevexActivity {
    /**
     * Custom result code used alongside RESULT_OK; its intent carries only the existingId extra.
     */
    public static final int RESULT_DELETE_TEXT_POST = 345;
    /**
     * Kept as a string for the result extras; null for a new post, which also hides the DELETE
     * button.
     */
    private String existingId;
    /**
     * Last text accepted from the dialog; it seeds the dialog's field and the fallback of the
     * length limit.
     */
    private String text;
    private AutofitTextView textDisplay;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_post);
        findViewById(R.id.toolbar_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.toolbar_right).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String postText = textDisplay.getText().toString();
                    // Reads the layout's current background, which onCreate set from the accent
                    // color or the loaded post.
                    int color = ((ColorDrawable) findViewById(R.id.text_post_layout).getBackground()).getColor();
                    // Drop the alpha byte, keeping RRGGBB
                    String colorHex = Integer.toHexString(color).toUpperCase().substring(2);
                    // Converts pixels back to sp so that setTextSize(float), which takes sp,
                    // restores the same size: 48 px at a scaledDensity of 2.0 gives "24.0".
                    String size = String.valueOf(textDisplay.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
                    File file = createFileFromBitmap(loadBitmapFromTextView(color));
                    Intent intent = new Intent();
                    // Included only when this activity was opened with a valid id.
                    if (existingId != null) {
                        intent.putExtra("existingId", existingId);
                    }
                    intent.putExtra("uri", file.getAbsolutePath());
                    intent.putExtra("textPostString", postText);
                    intent.putExtra("textPostColor", colorHex);
                    intent.putExtra("textPostSize", size);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        this.textDisplay = findViewById(R.id.text_display);
        this.textDisplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInputField();
            }
        });
        ColorDrawable colorDrawable = (ColorDrawable) findViewById(R.id.text_post_layout).getBackground();
        // The accent color is the default; a loaded post overrides it below.
        colorDrawable.setColor(c(R.color.accent));
        TextPost textPost = getIntent().getParcelableExtra("textPost");
        if (textPost != null) {
            this.text = textPost.getTextPostString();
            this.textDisplay.setText(this.text);
            // The stored color lacks the '#' that Color.parseColor needs, so it is prepended.
            colorDrawable.setColor(Color.parseColor("#" + textPost.getTextPostColor()));
            this.textDisplay.setTextSize(Float.parseFloat(textPost.getTextPostSize()));
            // -1 marks a missing id; a found id is kept as a string for the result intents.
            long id = getIntent().getLongExtra("existingId", -1);
            if (id != -1) {
                this.existingId = Long.toString(id);
            }
        }

        // Opens the editor right away, for both new and loaded posts.
        showInputField();
    }

    private void showInputField() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        builder.setTitle(R.string.textpost_title);
        builder.setMessage("                                                          ");
        final EditText editText = new EditText(this);
        editText.setText(this.text);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.addTextChangedListener(new TextWatcher() {
            // Text that last met both limits; null until the first accepted change.
            CharSequence lastGood;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Reverts to the last accepted text once the 280 character or 6 line limit is exceeded
            public void afterTextChanged(Editable editable) {
                int lineCount = editText.getLineCount();
                String typed = editable.toString();
                if (typed.length() <= 280 && lineCount <= 6) {
                    this.lastGood = typed;
                    return;
                }
                // If the very first change already breaks a limit, the fallback is the activity's
                // text or an empty string.
                if (this.lastGood == null) {
                    this.lastGood = text != null ? text : "";
                }
                // This setText fires afterTextChanged again; the restored text normally passes the
                // check, which ends the loop.
                editText.setText(this.lastGood.toString());
            }
        });
        builder.setView(editText);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                text = editText.getText().toString();
                textDisplay.setText(text);
            }
        });
        // Delete is offered only for a post that came with an id.
        if (this.existingId != null) {
            builder.setNegativeButton("DELETE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra("existingId", existingId);
                    setResult(RESULT_DELETE_TEXT_POST, intent);
                    finish();
                }
            });
        }
        builder.show();
    }

    private Bitmap loadBitmapFromTextView(int backgroundColor) {
        // Needs the view to be laid out, since createBitmap rejects a zero width or height.
        Bitmap textBitmap = Bitmap.createBitmap(this.textDisplay.getWidth(), this.textDisplay.getHeight(), Bitmap.Config.ARGB_8888);
        this.textDisplay.draw(new Canvas(textBitmap));
        // The output is a square as wide as the screen with the text image centered: for a side of
        // 1080 and a 1000 x 400 view, the offsets are 40 and 340.
        int side = getResources().getDisplayMetrics().widthPixels;
        Bitmap squareBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareBitmap);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(textBitmap, (side - this.textDisplay.getWidth()) / 2.0f, (side - this.textDisplay.getHeight()) / 2.0f, null);
        return squareBitmap;
    }

    private File createFileFromBitmap(Bitmap bitmap) throws IOException {
        File file = SybevexActivity.createTempImageFile(this, ".jpg");
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            // JPEG keeps no alpha, which matters little because the canvas was filled with the
            // background color first.
            bitmap.compress(Bitmap.CompressFormat.JPEG, ImgUtils.JPEG_HIGH_QUALITY, fileOutputStream);
            fileOutputStream.flush();
        } finally {
            // Closed in finally so the stream is released even if compress or flush throws.
            fileOutputStream.close();
        }
        return file;
    }
}
