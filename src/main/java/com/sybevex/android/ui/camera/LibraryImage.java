/*
 * Holds one library item for the thumbnail grid and the upload step: a photo, a video or a
 * generated text post. Its identity is its id alone, since equals and hashCode use only id. Two
 * instances with the same id count as one in lists and sets, whatever their path or caption. It
 * always reports itself croppable, deletable and rotatable, and never links to an existing Photo.
 */
package com.sybevex.android.ui.camera;

import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.network.Upload;

class LibraryImage implements LibraryThumbnailFragment.Image {
    private String path;
    private String caption;
    private long id;
    private Upload.FileUpload upload;
    private int mediaType;
    private long duration;
    private TextPost textPost;

    LibraryImage(long id, String path, int mediaType, long duration) {
        this.id = id;
        this.path = path;
        this.mediaType = mediaType;
        this.duration = duration;
    }

    LibraryImage(long id, String path, int mediaType, long duration, TextPost textPost) {
        this.id = id;
        this.path = path;
        this.mediaType = mediaType;
        this.duration = duration;
        this.textPost = textPost;
    }

    /**
     * True only for items built with the five-argument constructor and a non-null text post.
     */
    boolean isTextPost() { return textPost != null; }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof LibraryImage) && ((LibraryImage)obj).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does: id 1L<<32 gives 1.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public Upload.FileUpload getUpload() {
        return upload;
    }

    @Override
    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public String getCaption() {
        return this.caption;
    }

    @Override
    public void setUpload(Upload.FileUpload upload) {
        this.upload = upload;
    }

    @Override
    public int getMediaType() {
        return mediaType;
    }

    TextPost getTextPost() {
        return textPost;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public boolean canBeCropped() {
        return true;
    }

    @Override
    public boolean canBeDeleted() {
        return true;
    }

    @Override
    public boolean canBeRotated() {
        return true;
    }

    @Override
    public Photo getExistingPhoto() {
        // Always null, so postPhotos treats every LibraryImage as new and sends its caption,
        // upload and duration.
        return null;
    }
}
