/*
 * Image and video helpers: decoding bitmaps from bytes or content URIs, scaling them, creating
 * temporary video files in the external cache, and writing JPEG or MP4 data into the shared
 * MediaStore collections. Both insert methods follow the same steps. They build ContentValues, set
 * IS_PENDING to 1 on Android Q and later, and insert into the collection chosen for the SDK level.
 * They then write through the returned Uri and clear IS_PENDING so other apps can see the item. A
 * null Uri from insert makes them return null.
 */
package com.sybevex.android.extra;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImgUtils {

    public static String TAG = "IMGUTILS";

    /**
     * Quality settings for Bitmap.compress on its 0–100 scale; insertImage uses the high value.
     */
    public static int JPEG_HIGH_QUALITY = 95;
    public static int JPEG_MEDIUM_QUALITY = 75;
    public static int JPEG_LOW_QUALITY = 50;

    public static Bitmap bytesToBitmap(byte[] bytes) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = false;
        // RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha, so a 1000x1000 image
        // takes 2,000,000 bytes. decodeByteArray returns null for bytes it cannot decode.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        Bitmap image = null;
        try {
            // The first attempt reads through a content-resolver file descriptor. Any exception,
            // including a null descriptor, moves on to the path-based attempt below, and the
            // method returns null if that also fails. A decode that returns null without throwing
            // skips the fallback.
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());

            parcelFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                // getPathFromUri runs twice here, once for the log and once for the File, so the
                // query is made twice.
                Log.e(TAG, "Getting image from fileDescriptor didnt work, try path " + getPathFromUri(context, uri));
                File image_file = new File(getPathFromUri(context, uri));
                BitmapFactory.Options options = new BitmapFactory.Options();
                image = BitmapFactory.decodeFile(image_file.getAbsolutePath(), options);
            } catch (Exception ee) {
                Log.e(TAG, "Getting image from path didnt work either..");
                ee.printStackTrace();
            }

        }
        return image;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // loadInBackground runs the query synchronously on the calling thread.
        CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        try {
            // A missing DATA column makes getColumnIndexOrThrow throw, and an empty cursor makes
            // getString throw. Only the first row's value is returned.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        // Each axis gets its own scale factor, so the aspect ratio is not kept: 200x100 resized to
        // 100x100 gives scaleWidth 0.5 and scaleHeight 1.0.
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.preScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    public static File createTempVideoFile(Context context, String extension) throws IOException {
        // createTempFile puts a random number between this prefix and the extension, so names stay
        // distinct even within the same second; the extension is appended exactly as given.
        String fileName = "Sybevex-" + new SimpleDateFormat("yyyyMMdd_HHmmss.").format(new Date());
        // getExternalCacheDir returns null when shared storage is unavailable, and this line then
        // throws.
        String dirPath = context.getExternalCacheDir().getPath() + "/Sybevex/";
        File storageFolder = new File(dirPath);

        if(!storageFolder.exists()) {
            // The result of mkdirs is not checked; if the folder still does not exist,
            // createTempFile throws IOException.
            storageFolder.mkdirs();
        }
        return File.createTempFile(fileName, extension, storageFolder);
    }

    public static Uri insertVideo(Context context, byte[] data) throws Exception {
        ContentResolver resolver = context.getContentResolver();

        Uri imageCollection;
        // DATE_ADDED is stored in seconds, hence the division: 5,500 ms becomes 5.
        final long timestamp = System.currentTimeMillis() / 1000;

        ContentValues image = new ContentValues();

        String fileName = "Sybevex-" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";

        // The Images.Media column names come from MediaColumns, so they apply to the video
        // collection as well.
        image.put(MediaStore.Images.Media.TITLE, fileName);
        image.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        image.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
        image.put(MediaStore.Images.Media.DATE_ADDED, timestamp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // IS_PENDING hides the row from other apps while it is written, and it exists only
            // from Android Q on.
            image.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            imageCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        Uri atImage = resolver.insert(imageCollection, image);

        if(atImage == null) {
            return null;
        }

        // If opening or writing the stream throws, the exception leaves the method before
        // IS_PENDING is cleared.
        try (OutputStream outputStream = resolver.openOutputStream(atImage)) {
            outputStream.write(data);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            image.clear();
            image.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(atImage, image, null, null);
        }

        return atImage;
    }

    private static int retriveVideoDurationMs(String videoPath) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath);
            // If the duration metadata is missing, the method returns 0; a non-numeric value makes
            // parseInt throw NumberFormatException.
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int timeInmillisec = 0;
            if(time != null) {
                timeInmillisec = Integer.parseInt(time);
            }
            mediaMetadataRetriever.release();
            return timeInmillisec;
        } catch (IOException e) {
            // rethrow never returns normally; the throw keyword only lets the compiler see that
            // the method ends here.
            throw rethrow(e);
        }
    }

    public static Uri insertImage(Context context, Bitmap bitmap) {
        if(bitmap == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();

        Uri imageCollection;
        ContentValues image = new ContentValues();

        String displayName = "Sybevex-" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpeg";

        image.put(MediaStore.Images.Media.TITLE, displayName);
        image.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        image.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        // DATE_TAKEN is in milliseconds, unlike DATE_ADDED above, which is in seconds.
        image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            image.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Uri atImage = resolver.insert(imageCollection, image);

        if(atImage == null) {
            return null;
        }

        try (OutputStream outputStream = resolver.openOutputStream(atImage)) {
            // The boolean result of compress is not checked; only an exception leads to the delete
            // below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_HIGH_QUALITY, outputStream);

        } catch (Exception e) {
            // If saving failed for whatever reason, we should delete what we're inserting.
            resolver.delete(atImage, null, null);
            // Deleting the row keeps no empty entry behind when the write fails, and the caller
            // gets null as with a failed insert.
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            image.clear();
            image.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(atImage, image, null, null);
        }

        return atImage;
    }

    // Rethrows a checked exception without wrapping or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it checks nothing and the original exception
        // object is thrown. The RuntimeException return type exists only so that callers can write
        // throw rethrow(e).
        throw (T) thrown;
    }
}
