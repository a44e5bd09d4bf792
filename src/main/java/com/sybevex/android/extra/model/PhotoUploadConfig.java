/*
 * Mutable holder for the inputs of a photo upload: an optional existing Photo, storyline, caption,
 * text post, target hashtags, the file upload, video duration and tag strings. It only stores
 * values, and each getter returns what was last set.
 */
package com.sybevex.android.extra.model;

import com.sybevex.android.network.Upload;
import com.sybevex.android.ui.camera.TextPost;

import java.util.Collection;
import java.util.List;

public class PhotoUploadConfig {
    // Existing photo
    private Photo existing = null;

    // User items
    private String storyline = "";
	/**
	 * Storyline and caption start as "", and their setters turn null into "", so these two getters
	 * never return null; every other field stays null until set.
	 */
	private String caption = "";
	private TextPost textPost;
    private Collection<Hashtag> targetHashtags = null;

    // Photo item
    private Upload.FileUpload upload = null;

    // Video duration
    private Integer videoDuration = null;

    private List<String> tags = null;

    public Photo getExisting() {
        return existing;
    }

    public void setExisting(Photo existing) {
        this.existing = existing;
    }

    public String getStoryline() {
        return storyline;
    }

    public void setStoryline(String storyline) {
        this.storyline = storyline != null ? storyline : "";
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption != null ? caption : "";
    }

	public TextPost getTextPost() {
		return textPost;
	}

	public void setTextPost(TextPost textPost) {
		this.textPost = textPost;
	}

    public Collection<Hashtag> getTargetHashtags() {
        return targetHashtags;
    }

    public void setTargetHashtags(Collection<Hashtag> targetHashtags) {
        // Stores the collection reference as given, without copying, so later changes made by the
        // caller show through.
        this.targetHashtags = targetHashtags;
    }

    public Upload.FileUpload getUpload() {
        return upload;
    }

    public void setUpload(Upload.FileUpload upload) {
        this.upload = upload;
    }

    public void setVideoDuration(Integer videoDuration) { this.videoDuration = videoDuration; }

    public Integer getVideoDuration() { return videoDuration; }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
