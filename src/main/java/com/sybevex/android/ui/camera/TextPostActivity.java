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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.ImgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.grantland.widget.AutofitTextView;

/**
 * Composes a text post on a solid background. OK returns RESULT_OK with the rendered JPEG path
 * plus the text, color and size. Delete returns RESULT_DELETE_TEXT_POST. When editing, existingId
 * is passed back as a string in both cases.
 */
public class TextPostActivity extends SybevexActivity {
    public static final int RESULT_DELETE_TEXT_POST = 345;
    private String existingId;
    private String text;
    private AutofitTextView textDisplay;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((int) R.layout.text_post);
        ((ImageButton) findViewById(R.id.toolbar_left)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextPostActivity.this.onBackPressed();
            }
        });
        ((Button) findViewById(R.id.toolbar_right)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String charSequence = TextPostActivity.this.textDisplay.getText().toString();
                    // Assumes the background is a ColorDrawable, as set up in onCreate.
                    int color = ((ColorDrawable) ((RelativeLayout) TextPostActivity.this.findViewById(R.id.text_post_layout)).getBackground()).getColor();
                    // Drop the alpha byte, keeping RRGGBB
                    String upperCase = Integer.toHexString(color).toUpperCase();
                    String substring = upperCase.substring(2);
                    // The size is stored in sp, for example 48 px at scaledDensity 3 gives "16.0".
                    String str = String.valueOf(TextPostActivity.this.textDisplay.getTextSize() / TextPostActivity.this.getResources().getDisplayMetrics().scaledDensity);
                    File createFileFromBitmap = TextPostActivity.this.createFileFromBitmap(TextPostActivity.this.loadBitmapFromTextView(color));
                    Intent intent = new Intent();
                    if (TextPostActivity.this.existingId != null) {
                        intent.putExtra("existingId", TextPostActivity.this.existingId);
                    }
                    intent.putExtra("uri", createFileFromBitmap.getAbsolutePath());
                    intent.putExtra("textPostString", charSequence);
                    intent.putExtra("textPostColor", substring);
                    intent.putExtra("textPostSize", str);
                    TextPostActivity.this.setResult(RESULT_OK, intent);
                    TextPostActivity.this.finish();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        AutofitTextView autofitTextView = (AutofitTextView) findViewById(R.id.text_display);
        this.textDisplay = autofitTextView;
        autofitTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextPostActivity.this.showInputField();
            }
        });
        ColorDrawable colorDrawable = (ColorDrawable) ((RelativeLayout) findViewById(R.id.text_post_layout)).getBackground();
        // Default background until an existing post overrides it.
        colorDrawable.setColor(c(R.color.accent));
        TextPost textPost = (TextPost) getIntent().getParcelableExtra("textPost");
        if (textPost != null) {
            String textPostString = textPost.getTextPostString();
            this.text = textPostString;
            this.textDisplay.setText(textPostString);
            // The stored color has no '#', so it is added here for parseColor.
            colorDrawable.setColor(Color.parseColor("#" + textPost.getTextPostColor()));
            this.textDisplay.setTextSize(Float.parseFloat(textPost.getTextPostSize()));
            // -1 means no id was passed. The post is then treated as new, and the dialog offers no
            // delete.
            long longExtra = getIntent().getLongExtra("existingId", -1);
            if (longExtra != -1) {
                this.existingId = Long.toString(longExtra);
            }
        }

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
            CharSequence lastGood;

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // Reverts to the last accepted text once the 280 character or 6 line limit is exceeded
            public void afterTextChanged(Editable editable) {
                int lineCount = editText.getLineCount();
                String editable2 = editable.toString();
                if (editable2.length() <= 280 && lineCount <= 6) {
                    this.lastGood = editable2;
                    return;
                }
                if (this.lastGood == null) {
                    this.lastGood = TextPostActivity.this.text != null ? TextPostActivity.this.text : "";
                }
                // setText fires this watcher again, and a within-limit lastGood ends it on that
                // next pass.
                editText.setText(this.lastGood.toString());
            }
        });
        builder.setView(editText);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only OK commits the text. Dismissing the dialog leaves the displayed text
                // unchanged.
                TextPostActivity.this.text = editText.getText().toString();
                TextPostActivity.this.textDisplay.setText(TextPostActivity.this.text);
            }
        });
        if (this.existingId != null) {
            builder.setNegativeButton("DELETE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.putExtra("existingId", TextPostActivity.this.existingId);
                    TextPostActivity.this.setResult(RESULT_DELETE_TEXT_POST, intent);
                    TextPostActivity.this.finish();
                }
            });
        }
        builder.show();
    }

    private Bitmap loadBitmapFromTextView(int i) {
        // Needs the view to be laid out, because a zero width or height makes createBitmap throw.
        Bitmap createBitmap = Bitmap.createBitmap(this.textDisplay.getWidth(), this.textDisplay.getHeight(), Bitmap.Config.ARGB_8888);
        this.textDisplay.draw(new Canvas(createBitmap));
        int i2 = getResources().getDisplayMetrics().widthPixels;
        // Square canvas as wide as the screen, filled with the background so the JPEG has no
        // transparent areas, with the text centered. A 1080 px screen and a 900x400 view give
        // offsets of 90 and 340.
        Bitmap createBitmap2 = Bitmap.createBitmap(i2, i2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap2);
        canvas.drawColor(i);
        canvas.drawBitmap(createBitmap, ((float) (i2 - this.textDisplay.getWidth())) / 2.0f, ((float) (i2 - this.textDisplay.getHeight())) / 2.0f, null);
        return createBitmap2;
    }

    private File createFileFromBitmap(Bitmap bitmap) throws IOException {
        // Saved as a JPEG in a temp file. The caller receives only its absolute path.
        File createTempImageFile = SybevexActivity.createTempImageFile(this, ".jpg");
        FileOutputStream fileOutputStream = new FileOutputStream(createTempImageFile);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, ImgUtils.JPEG_HIGH_QUALITY, fileOutputStream);
            fileOutputStream.flush();
        } finally {
            fileOutputStream.close();
        }
        return createTempImageFile;
    }
}
