/*
 * Lets the user rotate, crop, caption or delete one photo passed in through intent extras, and
 * hands the outcome back to the caller with setResult. The preview is rebuilt by Glide from
 * resultUri each time, using the current absolute rotation and an optional centre square crop, so
 * edits are kept as state and not applied to a bitmap step by step. Cropping sends the source
 * image to uCrop, and onActivityResult swaps resultUri for uCrop's output file when it succeeds.
 * Saving either returns the unchanged uri at once or renders the same transformations to a JPEG
 * file, then finishes when the Bolts task completes.
 */
package com.sybevex.android.ui.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.SybevexActivityShared;
import com.sybevex.android.R;
import com.sybevex.android.extra.ImgUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import jp.wasabeef.glide.transformations.CropSquareTransformation;

public class EditPhotoActivity extends SybevexActivity {
    private final String TAG = EditPhotoActivity.class.getSimpleName();

    /**
     * Custom result code for the delete button; the caller gets the photo's id with it so it knows
     * which photo to remove.
     */
    public static final int RESULT_DELETE = 245;

    private Uri sourceUri;
    /**
     * Starts equal to sourceUri and is replaced only by a successful crop, so comparing the two
     * tells whether a crop happened.
     */
    private Uri resultUri;

    private ImageButton mRotateRight;
    private ImageButton mCrop;
    private ImageButton mCaption;
    private ImageButton mDelete;
    private Button mSave;
    private ImageButton mBack;

    private ImageView mImageView;

    private long id;
    private String caption;

    /**
     * Absolute angle in degrees, one of 0, 270, 180 or 90, applied to the image at resultUri on
     * every preview and save.
     */
    private float rotationAngle;
    private boolean forceSquare;

    /**
     * Set on the first rotate press and never cleared, so rotating a full turn back to 0 still
     * makes save re-encode the image.
     */
    private boolean rotated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "On create");
        setContentView(R.layout.activity_edit_photo);
        btnSetup();
        mImageView = findViewById(R.id.image_view);

        SwipeRefreshLayout mRefreshLayout = findViewById(R.id.refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.accent, R.color.primary);

        id = getIntent().getLongExtra("id", 0);
        sourceUri = SybevexActivityShared.getUriFileBackup(getIntent().getStringExtra("uri"));
        caption = getIntent().getStringExtra("caption");
        forceSquare = getIntent().getBooleanExtra("forceSquare", false);
        // Nothing is edited yet, so the result is the source itself until a crop replaces it.
        resultUri = sourceUri;

        rotationAngle = 0;

        updatePicture();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled crop matches neither branch, so the previous resultUri and preview stay as
        // they were.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            // Each crop starts again from sourceUri, so a new crop result replaces any earlier one
            // instead of building on it; the rotation angle is kept and is applied on top of the
            // cropped output.
            this.resultUri = resultUri;
            updatePicture();

        } else if (resultCode == UCrop.RESULT_ERROR) {
            Throwable cropError = UCrop.getError(data);
            Log.e(TAG, "Crop failed", cropError);
            Toast.makeText(this, "Could not crop photo", Toast.LENGTH_SHORT).show();
        }
    }

    private void btnSetup() {
        mRotateRight = findViewById(R.id.rotate_right);
        mCrop = findViewById(R.id.crop_image);
        mBack = findViewById(R.id.back);
        mSave = findViewById(R.id.toolbar_right);
        mDelete = findViewById(R.id.delete);
        mCaption = findViewById(R.id.caption);

        if (getIntent().getBooleanExtra("hideCaption", false)) {
            mCaption.setVisibility(View.GONE);
        }

        if (getIntent().getBooleanExtra("hideDelete", false)) {
            mDelete.setVisibility(View.GONE);
        }

        if (getIntent().getBooleanExtra("hideCrop", false)) {
            mCrop.setVisibility(View.GONE);
        }

        if (getIntent().getBooleanExtra("hideRotate", false)) {
            mRotateRight.setVisibility(View.GONE);
        }

        // Type 3 hides all editing controls
        if (getIntent().getIntExtra("type", 1) == 3) {
            mRotateRight.setVisibility(View.GONE);
            mCrop.setVisibility(View.GONE);
            mCaption.setVisibility(View.GONE);
        }

        mRotateRight.setOnClickListener(btnListener);

        mCrop.setOnClickListener(btnListener);

        mBack.setOnClickListener(btnListener);

        mSave.setOnClickListener(btnListener);

        mDelete.setOnClickListener(btnListener);

        mCaption.setOnClickListener(btnListener);
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are matched by identity against the fields btnSetup filled in, so that setup
            // has to run before any click can reach this listener.
            if (v == mBack) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else if (v == mCaption) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditPhotoActivity.this, R.style.dialog);

                builder.setTitle("Enter Caption");
                builder.setMessage("                                                          ");

                final EditText input = new EditText(EditPhotoActivity.this);
                input.setText(caption);

                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                builder.setView(input);

                // The caption changes only when Ok is pressed; dismissing the dialog keeps the
                // previous text.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        caption = input.getText().toString();
                    }
                });

                builder.show();
            } else if (v == mDelete) {
                Intent resultData = new Intent();
                resultData.putExtra("id", id);
                setResult(RESULT_DELETE, resultData);
                finish();
            } else if (v == mSave) {
                // The fast path returns the original uri without re-encoding, but only when there
                // was no crop, no rotation and no forced square, because a square crop exists only
                // in the Glide transformation and must be written out to a file.
                if (resultUri.equals(sourceUri) && !rotated && !forceSquare) {
                    Intent resultData = new Intent();
                    resultData.putExtra("caption", caption);
                    resultData.putExtra("id", id);
                    resultData.putExtra("result", resultUri.toString());

                    setResult(Activity.RESULT_OK, resultData);
                    finish();
                } else {
                    savePicture().continueWith(new Continuation<Uri, Void>() {
                        @Override
                        public Void then(Task<Uri> task) {
                            // A fault here covers a failed temp file, a failed image load and a
                            // failed JPEG write, since each of them calls setError on the task's
                            // source.
                            if(task.isCompleted() && !task.isFaulted()) {
                                Intent resultData = new Intent();
                                resultData.putExtra("result", task.getResult().toString());
                                resultData.putExtra("caption", caption);
                                resultData.putExtra("id", id);

                                setResult(Activity.RESULT_OK, resultData);
                                finish();
                            } else {
                                Toast.makeText(EditPhotoActivity.this, "Could not save photo", Toast.LENGTH_SHORT).show();
                            }
                            return null;
                        }
                    });
                }
            }
            else if (v == mRotateRight) {
                rotatePicture();
            }
            else if (v == mCrop) {
                cropImage();
            }
            else {
                Log.d(TAG, "How did we get here?");
            }
        }
    };

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Rotation runs before the square crop, so the centre square is taken from the rotated image;
     * for a 400x300 photo at 90 degrees the bitmap becomes 300x400 and is then cut to 300x300.
     */
    private MultiTransformation glideTransformations() {
        if(forceSquare)
            return new MultiTransformation<>(new RotateTransformation(rotationAngle), new CropSquareTransformation());
        else
            return new MultiTransformation<>(new RotateTransformation(rotationAngle));
    }

    private void updatePicture() {
        // Loading against the activity ties this preview request to the activity's lifecycle,
        // unlike the save path.
        Glide.with(this)
                .load(resultUri)
                .transform(glideTransformations())
                .into(mImageView);
    }

    private void rotatePicture() {
        // Each press steps the angle down by 90 and wraps at 0, so the cycle is 0, 270, 180, 90,
        // 0; any other value resets to 0.
        if (rotationAngle == 0) {
            rotationAngle = 270;
        } else if (rotationAngle == 270) {
            rotationAngle = 180;
        } else if (rotationAngle == 180) {
            rotationAngle = 90;
        } else {
            rotationAngle = 0;
        }

        updatePicture();

        rotated = true;
    }

    /**
     * Renders one fixed angle; a new instance is made for each load, so the angle can't change
     * while Glide is using it.
     */
    private class RotateTransformation extends BitmapTransformation {
        private static final String ID = "rotate";

        private float rotateRotationAngle = 0f;

        RotateTransformation(float rotateRotationAngle) {
            super();
            this.rotateRotationAngle = rotateRotationAngle;
        }

        @SuppressWarnings("SuspiciousNameCombination")
        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateRotationAngle);
            // Rotates the whole source bitmap and ignores outWidth and outHeight, so the result
            // keeps the source size with width and height swapped at 90 or 270; the last argument
            // turns on bilinear filtering.
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // Puts the angle into the disk cache key, so each angle gets its own cached entry
            // instead of reusing a bitmap rendered at a different angle.
            messageDigest.update((getId()).getBytes(CHARSET));
        }

        public String getId() {
            // Float concatenation makes the key text such as "rotate270.0".
            return ID + rotateRotationAngle;
        }
    }

    /**
     * Overwrites the cropped file at resultUri in place; if no crop happened, the edit goes to a
     * new file, leaving the source (the photo in the library) as it is. The application context
     * keeps the load from being cleared when this activity stops or finishes. The task completes
     * with the uri written.
     */
    private Task<Uri> savePicture() {
        final TaskCompletionSource<Uri> completion = new TaskCompletionSource<>();
        Uri target = resultUri;
        if (resultUri.equals(sourceUri)) {
            try {
                // Only a file uri works here, because UriTarget writes through uri.getPath().
                target = Uri.fromFile(createTempImageFile(this, "_edited.jpg"));
            } catch (IOException e) {
                completion.setError(e);
                return completion.getTask();
            }
        }

        // asBitmap makes Glide give UriTarget a decoded Bitmap, with the same transformations the
        // preview used.
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(resultUri)
                .transform(glideTransformations())
                .into(new UriTarget(target, completion));

        // Returned before Glide finishes; the caller has to wait for the task and not for this
        // method.
        return completion.getTask();
    }

    /**
     * Writes the loaded bitmap to a file path and reports the outcome through the shared
     * completion source, which is the only way the save button learns the result.
     */
    private class UriTarget extends CustomTarget<Bitmap> {
        private final Uri uri;
        private final TaskCompletionSource<Uri> completion;

        private UriTarget(Uri uri, TaskCompletionSource<Uri> completion) {
            this.uri = uri;
            this.completion = completion;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(uri.getPath()));
                // The return value of compress is not checked, so only a failure to open the file,
                // to load the image or to close the stream marks the task as faulted.
                resource.compress(Bitmap.CompressFormat.JPEG, ImgUtils.JPEG_HIGH_QUALITY, out);
                completion.setResult(uri);
            } catch (FileNotFoundException e) {
                completion.setError(e);
            } finally {
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        completion.setError(e);
                    }
                }
            }
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            completion.setError(new IOException("Could not load image: " + uri));
        }

        /**
         * Left empty because no view displays this bitmap, so nothing has to be released when
         * Glide clears the load.
         */
        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }
    }

    private void cropImage() {
        try {
            // uCrop writes to a new temp file, which leaves sourceUri untouched so later crops can
            // start from it again.
            Uri savedUri = Uri.fromFile(createTempImageFile(this, "_cropped.jpg"));

            UCrop.Options options = new UCrop.Options();
            // The three values set the gestures allowed on uCrop's scale, rotate and aspect ratio
            // tabs, which the next lines hide anyway.
            options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.NONE);
            if(forceSquare)
                options.withAspectRatio(1, 1);
            options.setHideBottomControls(true);

            // uCrop starts its own activity with UCrop.REQUEST_CROP, the request code that
            // onActivityResult checks for.
            UCrop.of(sourceUri, savedUri)
                    .withOptions(options)
                    .start(getActivity());
        } catch (IOException e) {
            // If the temp file can't be created, no crop starts and the user sees no message.
            e.printStackTrace();
        }
    }
}
