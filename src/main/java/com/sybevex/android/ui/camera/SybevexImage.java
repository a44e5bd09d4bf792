/*
 * Adapts a photo that already belongs to a post to the Image interface, so it can appear in the
 * thumbnail strip alongside new picks. Path and caption start from the photo and can be changed by
 * edits, and the upload is created from the existing photo.
 */
package com.sybevex.android.ui.camera;

import android.provider.MediaStore;

import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.network.Upload;

public class SybevexImage implements LibraryThumbnailFragment.Image {
	
	private Photo photo;
	private String path;
	private Upload.FileUpload upload;
	private String caption;
	
	SybevexImage(Photo photo) {
		this.photo = photo;
		path = photo.imageFile().getUrl();
		upload = new Upload.FileUpload(photo);
		caption = photo.comment();
	}
	
	@Override
	public long getId() {
		// The id is the object id's hash code widened to long, so it stays within int range.
		return photo.getObjectId().hashCode();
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
	public void setUpload(Upload.FileUpload upload) {
		this.upload = upload;
	}
	
	@Override
	public Upload.FileUpload getUpload() {
		return upload;
	}
	
	@Override
	public Photo getExistingPhoto() {
		return photo;
	}
	
	@Override
	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	@Override
	public String getCaption() {
		return caption;
	}
	
	@Override
	public int getMediaType() {
		// Treated as a video whenever the photo has a video file, otherwise as an image.
		return photo.videoFile() != null ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
	}
	
	@Override
	public long getDuration() {
		Integer durationSeconds = photo.videoDuration();
		if(durationSeconds != null) {
			// videoDuration is in seconds and is converted to milliseconds; for example 12 becomes
			// 12000.
			return durationSeconds * 1000;
		}
		else {
			return 0;
		}
	}
	
	@Override
	public boolean canBeCropped() {
		// Existing photos may be deleted from the edit screen but never cropped or rotated.
		return false;
	}
	
	@Override
	public boolean canBeDeleted() {
		return true;
	}
	
	@Override
	public boolean canBeRotated() {
		return false;
	}
}
