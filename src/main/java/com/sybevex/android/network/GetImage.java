/*
 * Loads a Parse file's URL or a plain URL into an ImageView with Glide, fit-centered, without
 * animation and with full disk caching, returning quietly on null input or a destroyed or
 * finishing activity.
 */
package com.sybevex.android.network;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.parse.ParseFile;

public class GetImage {

  public static void setImage(Context context, ParseFile file, ImageView imageView) {
    if (file == null || imageView == null) {
      return;
    }

    // Glide can't load into a destroyed or finishing activity
    if (context instanceof Activity) {
      if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
        return;
      }
    }

    Glide.with(context)
        .load(file.getUrl())
        .fitCenter()
        .dontAnimate()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(imageView);
  }

  public static void setImageURL(Context context, String url, ImageView imageView) {
    if (url == null || imageView == null) {
      return;
    }

    // Glide can't load into a destroyed or finishing activity
    if (context instanceof Activity) {
      if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
        return;
      }
    }

    Glide.with(context)
        .load(new AWSPresignedURL(url))
        .fitCenter()
        .dontAnimate()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .into(imageView);
  }

}
