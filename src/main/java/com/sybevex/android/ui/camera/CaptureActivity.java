/*
 * Runs one photo pick as a chain of activity results. The static entry points start this screen
 * with camera, square and skip-edit flags. onCreate launches either the camera, after the camera
 * permission, or the system content picker, and onActivityResult routes each request code onward.
 * A camera photo is written straight to photoFile, a library photo is first copied to a new temp
 * file, and both go to photoReady, which either finishes at once or hands the file to
 * EditPhotoActivity and passes its "result" back. A denied permission, a missing camera app, copy
 * errors and non-OK results end in cancel.
 */
package com.sybevex.android.ui.camera;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.Permissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets one photo from the camera app or the photo library, copies it into a temp file of the app
 * and, unless told to skip it, lets the user crop and rotate it in EditPhotoActivity. Returns
 * RESULT_OK with the photo's Uri as a string in the "result" extra, or RESULT_CANCELED.
 */
public class CaptureActivity extends SybevexActivity {
    /**
     * Extra keys read back by onCreate and photoReady; STATE_PHOTO_FILE is the Bundle key for
     * photoFile's path.
     */
    private static final String EXTRA_CAMERA = "camera";
    private static final String EXTRA_FORCE_SQUARE = "forceSquare";
    private static final String EXTRA_SKIP_EDIT = "skipEdit";
    private static final String STATE_PHOTO_FILE = "photoFile";

    /**
     * Request codes that onActivityResult uses to tell the camera, the content picker and the
     * editor apart.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_LIBRARY = 2;
    private static final int REQUEST_EDIT = 3;

    /**
     * Where the camera app writes the photo; kept across a recreation while the camera is open.
     */
    private File photoFile;

    /**
     * Lets the user choose between the camera and the library. The result arrives in the
     * activity's onActivityResult under requestCode.
     */
    public static void showDialog(final Activity activity, final int requestCode, final boolean forceSquare) {
        // Item order matters: onClick treats index 0 as the camera and any other index as the
        // library.
        String[] items = new String[]{
                activity.getString(R.string.camera_take_photo),
                activity.getString(R.string.camera_choose_photo)
        };
        new AlertDialog.Builder(activity)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // skipEdit is false here, so photos started from this dialog are always
                        // sent on to EditPhotoActivity.
                        start(activity, requestCode, which == 0, forceSquare, false);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Takes a photo with the camera. forceSquare crops the edited photo to a square; skipEdit
     * returns the photo as taken.
     */
    public static void captureCameraImage(Activity activity, int requestCode, boolean forceSquare, boolean skipEdit) {
        start(activity, requestCode, true, forceSquare, skipEdit);
    }

    private static void start(Activity activity, int requestCode, boolean camera, boolean forceSquare, boolean skipEdit) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra(EXTRA_CAMERA, camera);
        intent.putExtra(EXTRA_FORCE_SQUARE, forceSquare);
        intent.putExtra(EXTRA_SKIP_EDIT, skipEdit);
        // The caller receives this activity's final setResult under its own requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation only photoFile is restored and nothing is launched again, because the
        // camera or picker started before is still pending and its result will arrive in
        // onActivityResult.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(STATE_PHOTO_FILE);
            if (path != null) {
                photoFile = new File(path);
            }
            return;
        }

        // A missing camera extra defaults to true, so a launch without extras opens the camera.
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, true)) {
            String[] cameraPermissions = new String[]{ Manifest.permission.CAMERA };
            // A true result starts the camera now; otherwise it starts only from
            // onRequestPermissionsResult, if the user grants the permission.
            if (Permissions.requestPermissions(this, cameraPermissions, MY_PERMISSIONS_REQUEST_CAMERA,
                    R.string.camera_photo_permission_title, R.string.camera_photo_permission_description)) {
                startCamera();
            }
        } else {
            // The picker returns the chosen image's Uri as data.getData(), which onActivityResult
            // copies.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_LIBRARY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString(STATE_PHOTO_FILE, photoFile.getAbsolutePath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // Only the first grant result is checked, matching the single CAMERA permission
            // requested; an empty array, as from an interrupted request, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                cancel();
            }
        }
    }

    /**
     * The camera app writes into a temp file shared through the app's FileProvider.
     */
    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app to handle image capture, starting the intent would throw
        // ActivityNotFoundException, so the screen shows a toast and cancels instead.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.camera_no_camera, Toast.LENGTH_SHORT).show();
            cancel();
            return;
        }
        try {
            photoFile = createTempImageFile(this, ".jpg");
        } catch (IOException e) {
            e.printStackTrace();
            cancel();
            return;
        }
        // The camera app is given a content Uri from the app's FileProvider, whose authority is
        // the package name plus ".fileprovider", and the grant flags below let it write into the
        // file.
        Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-OK result from any of the three requests cancels, including the user backing out
        // of the editor.
        if (resultCode != RESULT_OK) {
            cancel();
        } else if (requestCode == REQUEST_CAMERA) {
            // With EXTRA_OUTPUT set the photo is already in photoFile, so the result intent is not
            // read.
            photoReady(photoFile);
        } else if (requestCode == REQUEST_LIBRARY && data != null && data.getData() != null) {
            try {
                photoReady(copyToTempFile(data.getData()));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.camera_photo_failed, Toast.LENGTH_SHORT).show();
                cancel();
            }
        } else if (requestCode == REQUEST_EDIT && data != null) {
            // The editor's "result" string is passed on unchanged, even when it is null.
            finishWithResult(data.getStringExtra("result"));
        } else {
            // Reached for a library result without a Uri, an editor result without data, or an
            // unknown request code.
            cancel();
        }
    }

    /**
     * Library photos are copied so that editing can overwrite the file.
     */
    private File copyToTempFile(Uri uri) throws IOException {
        File file = createTempImageFile(this, ".jpg");
        // Both streams are closed by try-with-resources even when the copy throws; a null stream
        // from openInputStream becomes an IOException, so the caller shows the failure toast and
        // cancels.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot read " + uri);
            }
            // Copies in 8192-byte chunks and writes only the count actually read, so a last read
            // of 3000 bytes writes just those 3000; read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private void photoReady(File file) {
        if (getIntent().getBooleanExtra(EXTRA_SKIP_EDIT, false)) {
            // Skipping the editor returns the temp file as a file: URI string.
            finishWithResult(Uri.fromFile(file).toString());
            return;
        }
        // Only cropping and rotating: the caption and delete buttons have no use here.
        Intent intent = new Intent(this, EditPhotoActivity.class);
        // The editor receives a plain file path under "uri", not a Uri string.
        intent.putExtra("uri", file.getAbsolutePath());
        intent.putExtra("forceSquare", getIntent().getBooleanExtra(EXTRA_FORCE_SQUARE, false));
        intent.putExtra("hideCaption", true);
        intent.putExtra("hideDelete", true);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void finishWithResult(String result) {
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The caller's onActivityResult then sees RESULT_CANCELED with no data.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
