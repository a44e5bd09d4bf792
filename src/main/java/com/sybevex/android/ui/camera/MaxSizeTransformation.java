/*
 * Downscales a bitmap for Glide so that it still covers the requested width and height, keeping
 * its aspect ratio. Bitmaps smaller than the target in either dimension are returned unchanged,
 * and getId provides the disk cache key.
 */
package com.sybevex.android.ui.camera;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class MaxSizeTransformation extends BitmapTransformation {

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		//If source image is smaller than the specified sizes, do nothing
		if(outHeight > toTransform.getHeight() || outWidth > toTransform.getWidth()) {
			return toTransform;
		}
		
		float widthRatio = (float) toTransform.getWidth() / (float) outWidth;
		float heightRatio = (float) toTransform.getHeight() / (float) outHeight;
		// The smaller ratio is used so both sides stay at least as large as requested: 2000x1000
		// into 500x500 gives ratios 4 and 2, so 1000x500.
		float ratio = Math.min(widthRatio, heightRatio);
		
		int newWidth = (int) ((float) toTransform.getWidth() / ratio);
		int newHeight = (int) ((float) toTransform.getHeight() / ratio);
		
		Bitmap transformed = Bitmap.createScaledBitmap(toTransform, newWidth, newHeight, false);
		
		return transformed;
	}
	
	@Override public void updateDiskCacheKey(MessageDigest messageDigest) {
		messageDigest.update(getId().getBytes(CHARSET));
	}
	
	public String getId() {
		return "com.sybevex.android.ui.camera.MaxSizeTransformation";
	}
}
