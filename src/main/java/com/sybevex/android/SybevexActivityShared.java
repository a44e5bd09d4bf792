/*
 * Shared static helpers for profile images and file URIs. setUserImage compresses one bitmap into
 * a full-size JPEG and a 200x200 thumbnail and attaches both to the user as Parse files without
 * saving. getUriFileBackup turns a URI string or plain file path into a Uri.
 */
package com.sybevex.android;

import android.graphics.Bitmap;
import android.net.Uri;

import com.parse.ParseFile;
import com.parse.ParseUser;
import com.sybevex.android.extra.ImgUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SybevexActivityShared {

    /**
     * Returns false and changes nothing if the bitmap or the user is null.
     */
    public static boolean setUserImage(ParseUser user, Bitmap imageBitmap){
        if (imageBitmap != null && user != null) {
            // BIGGER
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, ImgUtils.JPEG_MEDIUM_QUALITY, stream);
            byte[] byteArray = stream.toByteArray();

            // SMALLER
            ByteArrayOutputStream smallStream = new ByteArrayOutputStream();
            // Both versions use the same medium JPEG quality; only the pixel size differs.
            Bitmap smaller = ImgUtils.getResizedBitmap(imageBitmap, 200, 200);
            smaller.compress(Bitmap.CompressFormat.JPEG, ImgUtils.JPEG_MEDIUM_QUALITY, smallStream);
            byte[] smallByteArray = smallStream.toByteArray();

            // BIGGER FILE
            ParseFile file = new ParseFile("file", byteArray);

            // SMALLER FILE
            ParseFile smallFile = new ParseFile("file", smallByteArray);

            //SAVE
            user.put("profilePicture", file);
            // The files are put on the user unsaved, so the caller must save the user for them to
            // be uploaded.
            user.put("thumbnailProfilePicture", smallFile);
            return true;
        } else {
            return false;
        }
    }

    public static Uri getUriFileBackup(String path){
        if (path==null){
            return null;
        }
        Uri profileURI = Uri.parse(path);
        if (profileURI.getScheme()==null) {
            profileURI = Uri.fromFile(new File(path));
        }
        return profileURI;
    }

}
