/*
 * Models a post in the Parse "Photo" class: media files, text, tags, likes, comments, the hashtags
 * it belongs to and an optional story of further photos. Permission checks walk hashtagsArray and
 * delegate to Hashtag's role and flag checks. translationTexts walks completeStory() to gather the
 * texts to translate. loadThumbnail shares a bitmap cache, keyed by objectId, with a
 * PhotoGridAdapter. userPhoto and isDraft can fetch objects synchronously.
 */
package com.sybevex.android.extra.model;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.parse.GetDataCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sybevex.android.extra.ImgUtils;
import com.sybevex.android.extra.adapter.PhotoGridAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@ParseClassName("Photo")
public class Photo extends ParseObject {

    public final static String STORYLINE = "storyline";
    public final static String COMMENT = "comment";
    public final static String IMAGE_FILE = "imageFile";
    public final static String VIDEO_FILE = "videoFile";
    public final static String ORIGINAL_FILE = "originalFile";
    public final static String KID = "kid";
    public static final String IS_MARKDOWN_STORYLINE = "storylineIsMarkdown";
    public final static String TAGS = "tags";
    public final static String COMMENTS = "comments";
    public final static String LIKES = "likes";
    public final static String HASHTAGS_ARRAY = "hashtagsArray";
    public final static String THUMBNAIL_FILE = "thumbnailFile";
    public final static String CREATED_BY = "createdBy";
    public final static String CREATED_AT = "createdAt";
    public static final String FILTER = "filter";
    public final static String TAGGED_USERS = "taggedUsers";
    public final static String INVITES = "invites";

    public final static String IN_STORY = "inStory"; // Whether the photo is part of a story
    public final static String STORY = "story"; // List of other photos belonging to the same story
	public final static String ORIGIN_APP = "originApp";
	public final static String MEDIA_TYPE = "mediaType";
	public final static String TEXT_POST_STRING = "textPostString";
	public final static String TEXT_POST_COLOR = "textPostColor";
	public final static String TEXT_POST_SIZE = "textPostSize";
	public final static String VIDEO_DURATION = "videoDuration";

    private final String TAG = "PHOTOMODEL";

    public Bitmap authorBitmap;

    public static Photo createWithoutData(String objectId) {
        return createWithoutData(Photo.class, objectId);
    }

    public String getStoryline() {
        return getString(STORYLINE);
    }

    public List<Activities> comments() {
        return (List<Activities>) get(COMMENTS);
    }

    public List<Hashtag> hashtagsArray() {
        return (List<Hashtag>) get(HASHTAGS_ARRAY);
    }

	public List<ParseUser> taggedUsers() {
		return (List<ParseUser>) get(TAGGED_USERS);
	}

    public List<Activities> likes() {
        return (List<Activities>) get(LIKES);
    }

    /**
     * Returns an empty list when the tags field is absent, so callers can iterate without a null
     * check; story() does the same.
     */
    public List<PostTag> getTags() {
        Object tags = get(TAGS);
        if (tags != null) {
            return (List<PostTag>) tags;
        }
        else {
            return new ArrayList<>();
        }
    }

    /**
     * Lists this photo first, followed by the photos in its story field; with no story, the result
     * holds just this photo.
     */
    public List<Photo> completeStory() {
        List<Photo> story = story();
        List<Photo> doubleStory = new ArrayList<>();
        doubleStory.add(this);
        if (story != null)
            doubleStory.addAll(story);
        return doubleStory;
    }

    /**
     * True when the user is an admin or the owner of at least one attached hashtag, skipping null
     * entries. A null user or no hashtags gives false.
     */
    public boolean isAdminOrOwner(ParseUser user) {
        if (user == null) {
            return false;
        }
        List<Hashtag> hashtags = hashtagsArray();
        if (hashtags != null) {
            for (Hashtag hashtag : hashtags) {
                if (hashtag != null && (hashtag.isAdmin(user) || hashtag.isOwner(user))) {
                    return true;
                }
            }
        }
        return false;
    }

	public String getOriginApp() {
		return getString(ORIGIN_APP);
	}

	public String getTextPostString() {
		return getString(TEXT_POST_STRING);
	}

	public String getTextPostColor() {
		return getString(TEXT_POST_COLOR);
	}

	public String getTextPostSize() {
		return getString(TEXT_POST_SIZE);
	}

	public String getMediaType() {
		return getString(MEDIA_TYPE);
	}

    public boolean isInStory() {
		return getBoolean(IN_STORY);
	}

	public boolean isStorylineMarkdown() {
		return getBoolean(IS_MARKDOWN_STORYLINE);
	}

    public List<Photo> story() {
        Object st = get(STORY);
        if (st != null) {
            return (List<Photo>) st;
        }
        else {
            return new ArrayList<>();
        }
    }

	public ParseFile imageFile() {
		return getParseFile(IMAGE_FILE);
	}

    public ParseFile originalFile() {
        return getParseFile(ORIGINAL_FILE);
    }

	public ParseFile thumbnailFile() {
		return getParseFile(THUMBNAIL_FILE);
	}

    public ParseFile videoFile() {
        return getParseFile(VIDEO_FILE);
    }

    public ParseUser createdBy() {
        return getParseUser(CREATED_BY);
    }

    /**
     * Fetches the creator if needed, which blocks on the network when the user isn't loaded, and
     * returns their thumbnailProfilePicture file.
     */
    public ParseFile userPhoto() throws ParseException {
		return getParseUser(CREATED_BY).fetchIfNeeded().getParseFile("thumbnailProfilePicture");
	}

    public List<String> invites() {
        return (List<String>) get(INVITES);
    }

    /**
     * Normalizes a missing comment to "", so callers never see null here.
     */
    public String comment() {
        String comment = getString(COMMENT);

        if (comment == null) {
            return "";
        }

        return comment;
    }

    /**
     * Accepts the duration stored either as a number or as a numeric string. Examples: 12.7 gives
     * 12 via intValue, and "12" gives 12 via parseInt. A non-numeric string throws
     * NumberFormatException, and when neither form is present the result is null.
     */
    public Integer videoDuration() {
        Number videoDurationNumber = getNumber(VIDEO_DURATION);
        if(videoDurationNumber != null)
            return videoDurationNumber.intValue();
        else {
            String videoDurationString = getString(VIDEO_DURATION);
            return videoDurationString != null ? Integer.parseInt(videoDurationString) : null;
        }

    }

    /**
     * Scans the like activities for one whose fromUser has the given user's objectId; likes
     * without a fromUser key are skipped.
     */
    public Boolean isLiked(ParseUser user) {
        if (likes() == null) {
            return false;
        }

        for (Activities like : likes()) {
            if (like.has(Activities.FROM_USER) && like.fromUser().getObjectId().equals(user.getObjectId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A post counts as a draft when any attached hashtag's name matches the draft marker; each
     * check may fetch that hashtag.
     */
    public Boolean isDraft() {
        if (hashtagsArray() == null) {
            return false;
        }

        for (Hashtag hashtag : hashtagsArray()) {
            if (hashtag.isDraft())
                return true;
        }

        return false;
    }

    /**
     * Example: created 2 days ago gives 172800 + 6 = 172806 seconds, past the hour band, so 172806
     * / 86400 = 2 and the label is "2d".
     */
    public String time() {
        long seconds = (Calendar.getInstance().getTimeInMillis() - getCreatedAt().getTime()) / 1000;
        seconds = Math.abs(seconds + 6); // elapsed seconds plus a fixed 6 second offset

        if (seconds < 60) {
            return seconds + "s";
        } else if (seconds >= 60 && seconds < 60 * 60) {
            return seconds / 60 + "m";
        } else if (seconds >= 60 * 60 && seconds < 60 * 60 * 24) {
            return seconds / (60 * 60) + "h";
        } else {
            return seconds / (60 * 60 * 24) + "d";
        }
    }

    /**
     * Shows the thumbnail from the adapter's bitmapCache when an entry exists under this objectId.
     * On a miss, or if the cache lookup throws, it downloads the thumbnail bytes in the
     * background, decodes them with ImgUtils, sets the view and stores the bitmap under the
     * objectId. Download errors are only logged, leaving the view unchanged.
     */
    public void loadThumbnail(final ImageView imageView, final PhotoGridAdapter adapter) {

        Bitmap cache = null;

        try {
            if (adapter != null && adapter.bitmapCache != null) {
                cache = (Bitmap) adapter.bitmapCache.get(getObjectId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cache == null) {
            thumbnailFile().getDataInBackground(new GetDataCallback() {
                public void done(byte[] data, com.parse.ParseException e) {
                    if (data != null) {
                        Bitmap bitmap = ImgUtils.bytesToBitmap(data);
                        imageView.setImageBitmap(bitmap);

                        String key = getObjectId();
                        // Caching is skipped for a photo with no objectId or when decoding yields
                        // no bitmap.
                        if (adapter != null && adapter.bitmapCache != null && key != null && bitmap != null)
                            adapter.bitmapCache.put(key, bitmap);

                    } else {
                        if (e != null)
                            Log.e(TAG, e.toString());
                    }
                }
            });
        } else {
            imageView.setImageBitmap(cache);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Photo && ((Photo) obj).hasSameId(this);
    }

    /**
     * The two calls to userPhoto() may each fetch the creator. A ParseException is printed and the
     * callback is never called; the same holds when the creator has no thumbnail.
     */
    public void getAuthorImage(GetDataCallback callback) {
        try {
            if (userPhoto() != null)
                userPhoto().getDataInBackground(callback);
        } catch (ParseException e) {
			e.printStackTrace();
		}
    }

    /**
     * Collects texts from this photo and its story. Storyline and caption are added only when not
     * already listed. The text post string and each comment's content are appended without that
     * check, and a comment's content is null when it isn't loaded. Since comment() never returns
     * null, an empty caption can be added as "".
     */
    public ArrayList<String> translationTexts() {
        final ArrayList<String> texts = new ArrayList<>();
        for (final Photo photo : this.completeStory()) {
            if (photo.getStoryline() != null && !texts.contains(photo.getStoryline()))
                texts.add(photo.getStoryline());
            if (photo.comment() != null && !texts.contains(photo.comment())) {
                texts.add(photo.comment());
            }
            if (photo.isTextPost()) {
				texts.add(photo.getTextPostString());
            }
            if (photo.comments() != null) {
                for (final Activities comment : photo.comments()) {
                    texts.add(comment.content());
                }
            }
        }
        return texts;
    }

	/**
	 * A text post needs mediaType "text_post" and all three text post fields set; any null field
	 * makes this false.
	 */
	public boolean isTextPost() {
		String mediaType = getMediaType();
		String textPostString = getTextPostString();
		String textPostColor = getTextPostColor();
		String textPostSize = getTextPostSize();
		return mediaType != null &&
				mediaType.equals("text_post") &&
				textPostString != null &&
				textPostColor != null &&
				textPostSize != null;
	}

	public boolean isWebPost() {
		String originApp = getOriginApp();
		if (originApp == null) {
			return false;
		}
		return originApp.equals("web");
	}

	/**
	 * With no export restriction list, every photo may be exported. Otherwise at least one
	 * attached hashtag's objectId must be in the list, and a photo with no hashtags is blocked.
	 */
	public boolean canExport() {
        final List<String> exportRestrictedTo = SybevexUser.getExportRestrictedTo();
        if (exportRestrictedTo == null) {
            return true;
        }

        if (hashtagsArray() == null) {
            return false;
        }

        for (final Hashtag hashtag: hashtagsArray()) {
            if (exportRestrictedTo.contains(hashtag.getObjectId())) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Posting needs just one attached hashtag to allow it, whereas isCommentAllowed below needs
	 * all of them. Null users, web-origin posts and photos with no hashtags are refused.
	 */
	public boolean isPostAllowed(ParseUser user) {
		if (user == null) {
			return false;
		}
        if (isWebPost()) {
            return false;
        }
		if (hashtagsArray() == null) {
			return false;
		}
		for (Hashtag hashtag: hashtagsArray()) {
			if (hashtag.isPostAllowed(user)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Unlike posting, a photo with no hashtags allows comments. A single hashtag with
     * adminCommentOnly set blocks a user who is neither an admin nor the owner.
     */
    public boolean isCommentAllowed(ParseUser user) {
        if (user == null) {
            return false;
        }
        if (hashtagsArray() == null) {
            return true;
        }
        for (Hashtag hashtag: hashtagsArray()) {
            if (!hashtag.isCommentAllowed(user)) {
                return false;
            }
        }
        return true;
    }
}
