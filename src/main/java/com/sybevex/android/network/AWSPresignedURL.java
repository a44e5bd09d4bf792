package com.sybevex.android.network;

import com.bumptech.glide.load.model.GlideUrl;

public class AWSPresignedURL extends GlideUrl {

  private String mSourceUrl;

  public AWSPresignedURL(String url) {
    super(url);
    mSourceUrl = url;
  }

  @Override
  public String getCacheKey() {
    // Remove the query string, so that the changing signature parameters of a presigned URL
    // don't affect the cache lookup unless the path is different.
    String[] urlParts = mSourceUrl.split("\\?");
    return urlParts[0];
  }

  @Override
  public String toString() {
    // The base class's key keeps the query string, so toString shows the full signed URL while
    // getCacheKey drops it.
    return super.getCacheKey();
  }

}
