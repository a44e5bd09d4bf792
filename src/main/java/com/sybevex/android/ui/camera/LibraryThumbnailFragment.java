/*
 * Manages the picker screen where the user chooses up to ten photos or videos from the device
 * library, shows the choices as a thumbnail strip, and holds a storyline and tags. A background
 * thread queries MediaStore, and results reach the UI thread through a Handler that exists only
 * between onStart and onStop. A ContentObserver reloads the list whenever the media store changes.
 * Each selected item starts an upload at once and is mirrored by a child view in thumbsContainer
 * at the same index. Selections by content URI that arrive before the list has loaded are queued
 * by id and applied after the next fetch completes.
 */
package com.sybevex.android.ui.camera;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.bumptech.glide.Glide;
import com.sybevex.android.SybevexFragment;
import com.sybevex.android.R;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.PostTag;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.network.Upload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryThumbnailFragment
		extends SybevexFragment
		implements LibraryImageAdapter.LibraryImageAdapterDataProvider {
	
	/**
	 * Photos of a post being extended; read once in onViewCreated and cleared in onDestroy, so it
	 * is shared across instances while set.
	 */
	public static List<Photo> existingStory;
	
	/**
	 * Common view of a selected item, either a device file (LibraryImage) or a photo already in a
	 * post (SybevexImage), used for thumbnails, uploads and the edit screen's options.
	 */
	public interface Image {
		long getId();
		
		String getPath();
		void setPath(String path);
		
		void setCaption(String caption);
		String getCaption();
		
		Upload.FileUpload getUpload();
		void setUpload(Upload.FileUpload upload);
		
		Photo getExistingPhoto();
		
		int getMediaType();
		long getDuration();
		
		boolean canBeCropped();
		boolean canBeDeleted();
		boolean canBeRotated();
	}
	
	private LinearLayout thumbsContainer;
	private GridView gridView;
	private ProgressBar progressBar;
	private TextView storylineDisplay;
	private LinearLayout tagContainer;
	private TagContainerLayout tagsView;
	private LinearLayout placeholderContainer;
	
	/**
	 * getLibraryImage reads these columns by position (0, 1 and 3), so reordering the array
	 * changes what it reads.
	 */
	private final String[] projection = new String[]{
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Images.ImageColumns.DATE_TAKEN,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Files.FileColumns.DURATION
	};
	
	private Thread thread;
	/**
	 * Null until the first load finishes; after that the adapter holds this same instance, so
	 * later loads refill it rather than replace it.
	 */
	private ArrayList<LibraryImage> libraryImages;
	private LibraryImageAdapter adapter;
	
	/**
	 * Message codes for the handler; FETCH_STARTED only shows the spinner and is sent only before
	 * the adapter exists.
	 */
	private static final int FETCH_STARTED = 2001;
	private static final int FETCH_COMPLETED = 2002;
	private static final int ERROR = 2005;
	
	/**
	 * Caps additions only; deselecting is always allowed, and existing story items count toward
	 * it.
	 */
	private static final int SELECTION_LIMIT = 10;
	
	private String requestId;
	/**
	 * MediaStore ids from content URIs that could not be found in libraryImages yet; drained after
	 * each completed fetch.
	 */
	private final ArrayList<Long> selectQueueIds = new ArrayList<>();
	
	/**
	 * Order matches the children of thumbsContainer, so a list index is also a view index.
	 */
	private ArrayList<Image> thumbnailImages = new ArrayList<>();
	
	private TagsHelper tagsHelper = new TagsHelper();
	private List<String> selectedTags = new ArrayList<>();
	
	private Handler handler;
	private ContentObserver observer;
	
	/**
	 * Passed to every Upload.upload call, so it should be set before any item is selected.
	 */
	void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.library_thumbs, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view,savedInstanceState);
		
		int postType = getActivity().getIntent().getIntExtra("postType", LibraryActivity.PostType.NEW.ordinal());
		
		storylineDisplay = view.findViewById(R.id.storyline_display);
		storylineDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LibraryActivity) getActivity()).showStorylineFragment();
			}
		});
		
		String storyline = getActivity().getIntent().getStringExtra("storyline");
		if(storyline != null) {
			storylineDisplay.setText(storyline);
		}
		
		// A post of type ADD keeps its storyline fixed.
		storylineDisplay.setEnabled(postType != LibraryActivity.PostType.ADD.ordinal());
		
		thumbsContainer = view.findViewById(R.id.thumbs_container);
		
		progressBar = view.findViewById(R.id.progress_bar_image_select);
		gridView = view.findViewById(R.id.grid_view_image_select);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toogleSelection(position);
			}
		});
		
		tagContainer = view.findViewById(R.id.tag_container);
		tagsView = view.findViewById(R.id.tag_view);
		placeholderContainer = view.findViewById(R.id.placeholder_view);
		
		TextView placeholderTextView = view.findViewById(R.id.placeholder_text);
		placeholderTextView.setText(getString(R.string.tags_title));
		
		placeholderContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tagsHelper.showChooseTags(getActivity(), selectedTags);
			}
		});
		
		int transparent = getResources().getColor(R.color.transparent);
		tagsView.setBorderColor(transparent);
		tagsView.setTagBorderColor(transparent);
		tagsView.setOnTagClickListener(new TagView.OnTagClickListener() {
			@Override
			public void onTagClick(int position, String text) {
				tagsHelper.showChooseTags(getActivity(), selectedTags);
			}
			
			@Override
			public void onTagLongClick(int position, String text) {
				//Do Nothing
			}
			
			@Override
			public void onSelectedTagDrag(int position, String text) {
				//Do Nothing
			}
			
			@Override
			public void onTagCrossClick(int position) {
				//Do Nothing
			}
		});
		
		//Tags
		if(SybevexUser.getPostTags().size() > 0) {
			tagContainer.setVisibility(View.GONE);
			placeholderContainer.setVisibility(View.VISIBLE);
		}
		else {
			tagContainer.setVisibility(View.GONE);
			placeholderContainer.setVisibility(View.GONE);
		}
		
		//Story
		if(existingStory != null) {
			for(int i = 0; i < existingStory.size(); i++) {
				
				Photo photo = existingStory.get(i);
				Image image = new SybevexImage(photo);
				
				// Adding at index thumbnailImages.size() keeps view order equal to list order; for
				// ADD posts the thumbnail is dimmed and cannot be edited.
				thumbsContainer.addView(newImageView(image, postType == LibraryActivity.PostType.ADD.ordinal()), thumbnailImages.size());
				thumbnailImages.add(image);
				
				List<PostTag> postTags = photo.getTags();
				if(postTags != null && postTags.size() > 0) {
					// Each call replaces the previous set, so the last photo that has tags decides
					// the selection.
					setSelectedTags(tagsHelper.getObjectIds(postTags));
				}
			}
			
			Notify.notify(getContext(), "UPLOAD_SELECTION_CHANGED");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Runs on the thread that calls onStart; the loader thread only reaches the UI through it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case FETCH_STARTED:
						progressBar.setVisibility(View.VISIBLE);
						gridView.setVisibility(View.INVISIBLE);
						break;
					case FETCH_COMPLETED:
						// A null obj means the loader already stored its list in libraryImages, so
						// there is nothing to copy.
						if(msg.obj != null) {
							libraryImages.clear();
							libraryImages.addAll((ArrayList<LibraryImage>) msg.obj);
						}
						
						// The first completed fetch builds the adapter and sizes the grid; later
						// ones only refresh it.
						if(adapter == null) {
							adapter = new LibraryImageAdapter(getContext(), libraryImages, LibraryThumbnailFragment.this);
							gridView.setAdapter(adapter);
							progressBar.setVisibility(View.INVISIBLE);
							gridView.setVisibility(View.VISIBLE);
							orientationBasedUI(getResources().getConfiguration().orientation);
						}
						else {
							adapter.notifyDataSetChanged();
						}
						
						//Select queued
						while(selectQueueIds.size() > 0) {
							toogleId(selectQueueIds.remove(0));
						}
						
						break;
					case ERROR:
						progressBar.setVisibility(View.INVISIBLE);
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		};
		
		// Both image and video URIs are watched with descendants, and any change reruns the full
		// query.
		observer = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				loadImages();
			}
		};
		
		getContext().getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
		getContext().getContentResolver().registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer);
		
		// A load that ended while there was no handler (before the first start) is shown now.
		if(libraryImages != null) {
			sendMessage(FETCH_COMPLETED);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The loader is interrupted and joined before the handler is dropped, so no message is
		// sent to a handler that is being discarded.
		stopThread();
		
		getContext().getContentResolver().unregisterContentObserver(observer);
		observer = null;
		
		if(handler != null) {
			// Pending FETCH messages are discarded; with handler null, sendMessage becomes a no-op
			// until the next onStart.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(existingStory != null) {
			existingStory = null;
		}
		
		libraryImages = null;
		
		if(adapter != null) {
			// The adapter is released on destroy but the field is kept.
			adapter.releaseResources();
		}
		
		gridView.setOnItemClickListener(null);
	}
	
	/**
	 * Replaces the list by reference, so later changes the caller makes to it also show up in
	 * getSelectedTags.
	 */
	void setSelectedTags(List<String> selectedTags) {
		//Note: Assumes object ids for tags
		
		this.selectedTags = selectedTags;
		List<String> tags = tagsHelper.getDisplayableTags(selectedTags);
		tagsView.setTags(tags);
		
		if(tags.size() > 0) {
			tagContainer.setVisibility(View.VISIBLE);
			placeholderContainer.setVisibility(View.GONE);
		}
		else {
			tagContainer.setVisibility(View.GONE);
			placeholderContainer.setVisibility(View.VISIBLE);
		}
	}
	
	List<String> getSelectedTags() {
		//Note: Assumes object ids for tags
		return selectedTags;
	}
	
	List<Image> getImages() {
		return thumbnailImages;
	}
	
	/**
	 * The list index found here is also the index of the thumbnail's view, which is why
	 * removeViewAt(pos) removes the right one. Removing cancels the item's upload; adding starts a
	 * new upload from the file path straight away. Either way the selection change is announced
	 * through Notify.
	 */
	private void toogleThumnailImage(Image image) {
		
		int pos = thumbnailImages.indexOf(image);
		if(pos != -1) {
			//Remove
			if(image.getUpload() != null) {
				image.getUpload().cancel();
			}
			
			thumbsContainer.removeViewAt(pos);
			thumbnailImages.remove(pos);
		}
		else {
			//Add
			image.setUpload(Upload.upload(
					getContext(),
					Uri.fromFile(new File(image.getPath())),
					image.getMediaType(),
					requestId));
			thumbsContainer.addView(newImageView(image, false), thumbnailImages.size());
			thumbnailImages.add(image);
		}
		
		Notify.notify(getContext(), "UPLOAD_SELECTION_CHANGED");
	}
	
	String getStoryline() {
		return storylineDisplay.getText().toString();
	}
	
	void setStoryline(String text) {
		storylineDisplay.setText(text);
	}
	
	/**
	 * Builds a 60dp square thumbnail with 5dp margins on top, bottom and left. Existing items are
	 * half transparent and get neither the edit label nor a click listener, so they cannot be
	 * edited.
	 */
	private View newImageView(Image image, Boolean isExisting) {

		int dimen = getDP(60);
		
		//Container
		RelativeLayout layout = new RelativeLayout(getContext());
		
		LinearLayout.LayoutParams layoutLP = new LinearLayout.LayoutParams(dimen,dimen);
		layoutLP.setMargins(getDP(5),getDP(5),getDP(0),getDP(5));
		layout.setLayoutParams(layoutLP);
		
		//Image
		ImageView imageView = new ImageView(getContext());
		layout.addView(imageView, new RelativeLayout.LayoutParams(dimen, dimen));
		
		if(isExisting) {
			imageView.setAlpha(0.5F);
		}
		else {
			imageView.setAlpha(1.0F);
		}
		
		Glide.with(this)
				.load(image.getPath())
				.centerCrop()
				.into(imageView);
		
		//Buttons
		if(!isExisting) {
			//Edit
			TextView cropView = new TextView(getContext());
			cropView.setText(R.string.edit);
			cropView.setTextColor(getResources().getColor(android.R.color.white));
			cropView.setGravity(Gravity.CENTER);
			
			RelativeLayout.LayoutParams layoutParams11 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams11.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layout.addView(cropView, layoutParams11);
			
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editImage(image);
				}
			});
		}
		
		return layout;
	}
	
	private void editImage(Image image) {
		// Three cases: a library text post, a text post already in a post (rebuilt from the
		// photo's text, color and size), and everything else, which goes to the photo editor.
		if(image instanceof LibraryImage && ((LibraryImage) image).isTextPost()) {
			
			Intent intent = new Intent(getActivity(), TextPostActivity.class);
			
			if(((LibraryImage) image).getTextPost() != null) {
				intent.putExtra("textPost", ((LibraryImage) image).getTextPost());
				intent.putExtra("existingId", image.getId());
			}
			
			// Started from the activity, so the result goes to the activity's onActivityResult,
			// not this fragment's. Text posts use REQUEST_EDIT_TEXT_POST and photo edits REQUEST_EDIT_IMAGE.
			getActivity().startActivityForResult(intent, REQUEST_EDIT_TEXT_POST);
			
		}
		else if(image instanceof SybevexImage && image.getExistingPhoto().isTextPost()) {
			
			Intent intent = new Intent(getActivity(), TextPostActivity.class);
			
			Photo photo = ((SybevexImage)image).getExistingPhoto();
			TextPost textpost = new TextPost(photo.getTextPostString(),photo.getTextPostColor(),photo.getTextPostSize());
			intent.putExtra("textPost", textpost);
			intent.putExtra("existingId", image.getId());
			
			getActivity().startActivityForResult(intent, REQUEST_EDIT_TEXT_POST);
			
		}
		else {
			Intent intent = new Intent(getActivity(), EditPhotoActivity.class);
			intent.putExtra("uri", image.getPath());
			intent.putExtra("id",image.getId());
			intent.putExtra("caption", image.getCaption());
			intent.putExtra("type", image.getMediaType());
			
			// The photo editor receives negated can* flags; a SybevexImage therefore hides crop
			// and rotate but keeps delete.
			intent.putExtra("hideDelete", !image.canBeDeleted());
			intent.putExtra("hideCrop", !image.canBeCropped());
			intent.putExtra("hideRotate", !image.canBeRotated());
			
			getActivity().startActivityForResult(intent, REQUEST_EDIT_IMAGE);
		}
	}
	
	/**
	 * Looks up the thumbnail by id and stops at the first match. A null caption leaves the caption
	 * unchanged. A new upload starts only when the uri differs from the current path ignoring
	 * case. The view at the same index is then reloaded from the current path.
	 */
	public void updateUri(long id, Uri uri, String caption) {
		
		for(int i = 0; i < thumbnailImages.size(); i++) {
			Image image = thumbnailImages.get(i);
			if(image.getId() == id) {
				if(caption != null) {
					image.setCaption(caption);
				}
				
				if(uri != null && !image.getPath().equalsIgnoreCase(uri.toString())) {
					
					//Update path
					image.setPath(uri.toString());
					image.setUpload(Upload.upload(
							getContext(),
							uri,
							image.getMediaType(),
							requestId));
				}
				
				RelativeLayout relativeLayout = ((RelativeLayout)thumbsContainer.getChildAt(i));
				ImageView imageView = findImageView(relativeLayout);
				if(imageView != null) {
					Glide.with(this)
							.load(image.getPath())
							.centerCrop()
							.into(imageView);
				}
				
				break;
			}
		}
	}
	
	/**
	 * Returns the first ImageView child, which newImageView always adds before the edit label.
	 */
	private ImageView findImageView(ViewGroup layout) {
		for(int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if(child instanceof ImageView) {
				return (ImageView) child;
			}
		}
		return null;
	}
	
	//Actions
	
	void toogleTextPost(Uri uri, String string, String color, String size) {
		if(uri == null || string == null || color == null || size == null) {
			return;
		}
		
		Integer pos = indexOfUri(uri);
		if(pos != null) {
			toogleSelection(pos);
		}
		else if(uri.getScheme().equalsIgnoreCase("content")) {
			selectQueueIds.add(Long.parseLong(uri.getLastPathSegment()));
		}
		else if(uri.getScheme().equalsIgnoreCase("file")) {
			// A file URI gets a random id in 0–999 that no other thumbnail uses.
			long id = newFileId();
			TextPost textPost = new TextPost(string, color, size);
			// Always typed as an image with zero duration, and subject to the selection limit like
			// any other addition.
			toogleLibraryImage(new LibraryImage(id, uri.getPath(), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, textPost));
		}
	}
	
	/**
	 * Same routing as toogleTextPost: a known path toggles in the grid, a content URI is queued, a
	 * file URI becomes a new image item, and other schemes are ignored.
	 */
	void toogleUri(Uri uri) {
		if(uri == null) {
			return;
		}
		
		Integer pos = indexOfUri(uri);
		if(pos != null) {
			toogleSelection(pos);
		}
		else if(uri.getScheme().equalsIgnoreCase("content")) {
			selectQueueIds.add(Long.parseLong(uri.getLastPathSegment()));
		}
		else if(uri.getScheme().equalsIgnoreCase("file")) {
			long id = newFileId();
			toogleLibraryImage(new LibraryImage(id, uri.getPath(), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,0));
		}
	}
	
	/**
	 * The item is looked up only among current thumbnails, so this can only deselect.
	 */
	void toogleThumbnailId(Long mediaId) {
		if(mediaId == null) {
			return;
		}
		
		Image thumbnailImage = thumbnailImageById(mediaId);
		if(thumbnailImage != null) {
			toogleThumnailImage(thumbnailImage);
		}
	}
	
	private Image thumbnailImageById(Long mediaId) {
		for(Image image : thumbnailImages) {
			// mediaId is unboxed for the comparison; for SybevexImage the id compared is a hash of
			// the photo's object id.
			if(image.getId() == mediaId) {
				return image;
			}
		}
		return null;
	}
	
	private long newFileId() {
		long id;
		do {
			id = (long)(Math.random() * 1000);
		}
		while(thumbnailImageById(id) != null);
		return id;
	}
	
	private void toogleId(Long mediaId) {
		if(mediaId == null) {
			return;
		}
		
		Integer pos = indexOfId(mediaId);
		
		if(pos != null) {
			toogleSelection(pos);
		}
	}
	
	//Indexes
	
	private Integer indexOfId(Long mediaId) {
		// Null means the list has not loaded yet or no item has this id.
		if(libraryImages != null) {
			for(int i = 0; i < libraryImages.size(); i++) {
				LibraryImage lib = libraryImages.get(i);
				if(lib.getId() == mediaId) {
					return i;
				}
			}
		}
		return null;
	}
	
	private Integer indexOfUri(Uri uri) {
		if(libraryImages != null) {
			for(int i = 0; i < libraryImages.size(); i++) {
				LibraryImage lib = libraryImages.get(i);
				// Matches the stored file path against the URI's path component, ignoring case.
				if(lib.getPath().equalsIgnoreCase(uri.getPath())) {
					return i;
				}
			}
		}
		return null;
	}
	
	//View Management
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		orientationBasedUI(configuration.orientation);
	}
	
	/**
	 * Portrait uses three columns and cells a third of the screen width, other orientations five;
	 * a 1080-pixel-wide portrait screen gives 360-pixel cells. The cell size is skipped until the
	 * adapter exists, but the column count is always set.
	 */
	private void orientationBasedUI(int orientation) {
		final WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		if(adapter != null) {
			int widthPixels = metrics.widthPixels;
			int size = 0;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				size = widthPixels / 3;
			} else {
				size = widthPixels / 5;
			}
			adapter.setLayoutParams(size);
		}
		
		int numColumns = 3;
		if(orientation != Configuration.ORIENTATION_PORTRAIT) {
			numColumns = 5;
		}
		gridView.setNumColumns(numColumns);
	}
	
	@Override
	public boolean isSelected(LibraryImage image) {
		return thumbnailImages.contains(image);
	}
	
	private void toogleLibraryImage(LibraryImage image) {
		
		// With ten items selected, tapping an unselected one only shows a toast; tapping a
		// selected one still removes it.
		if(!isSelected(image) && thumbnailImages.size() >= SELECTION_LIMIT) {
			//Reached threshold
			Toast.makeText(getContext().getApplicationContext(), getString(R.string.limit_exceeded), Toast.LENGTH_SHORT).show();
			return;
		}
		
		toogleThumnailImage(image);
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void toogleSelection(int position) {
		// Grid taps before the first load finishes are ignored.
		if(libraryImages == null) {
			return;
		}
		
		toogleLibraryImage(libraryImages.get(position));
	}
	
	void loadImages() {
		startThread(new ImageLoaderRunnable());
	}
	
	/**
	 * Reads id, path and media type by projection position; DATE_TAKEN is fetched but not read.
	 * Duration is read only for videos, others get 0.
	 */
	private LibraryImage getLibraryImage(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex(projection[0]));
		String path = cursor.getString(cursor.getColumnIndex(projection[1]));
		int mediaType = cursor.getInt(cursor.getColumnIndex(projection[3]));
		
		long duration = 0;
		if(mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION));
		}
		
		LibraryImage libraryImage = new LibraryImage(id, path, mediaType, duration);
		return libraryImage;
	}
	
	private class ImageLoaderRunnable implements Runnable {
		
		@Override
		public void run() {
			// Background priority keeps the scan from competing with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			
			if(adapter == null) {
				sendMessage(FETCH_STARTED);
			}
			
			Cursor cursor = getContext().getContentResolver().query(
					MediaStore.Files.getContentUri("external"),
					projection,
					MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
							+ " OR "
							+ MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
					null,
					MediaStore.MediaColumns.DATE_ADDED + " ASC");
			
			// A failed query hides the spinner but leaves any earlier list in place.
			if(cursor == null) {
				sendMessage(ERROR);
				return;
			}
			
			ArrayList<LibraryImage> tmpLibraryImages = new ArrayList<>(cursor.getCount());
			
			// Walking from the last row back to the first turns the ascending DATE_ADDED order
			// into newest first.
			if(cursor.moveToLast()) {
				do {
					// Checked once per row, so stopThread's join waits at most for one row after
					// interrupting.
					if(Thread.interrupted()) {
						cursor.close();
						return;
					}
					
					LibraryImage libraryImage = getLibraryImage(cursor);
					
					File file = new File(libraryImage.getPath());
					// Rows whose file is no longer on disk are skipped, so the list size can be
					// smaller than the cursor count.
					if(!file.exists()) {
						continue;
					}
					
					tmpLibraryImages.add(libraryImage);
					
				}
				while(cursor.moveToPrevious());
			}
			
			cursor.close();
			
			// The list is refilled in place, on the UI thread while started, because the adapter
			// holds this same instance. The first list is handed over whole.
			Handler h = handler;
			if(libraryImages == null) {
				libraryImages = tmpLibraryImages;
				sendMessage(FETCH_COMPLETED);
			}
			else if(h != null) {
				h.obtainMessage(FETCH_COMPLETED, tmpLibraryImages).sendToTarget();
			}
			else {
				libraryImages.clear();
				libraryImages.addAll(tmpLibraryImages);
			}
		}
	}
	
	int photoCount() {
		return thumbnailImages.size();
	}
	
	//Handler
	
	private void startThread(Runnable runnable) {
		// The previous loader is stopped first, so at most one loader runs; the join blocks the
		// calling thread until it exits.
		stopThread();
		
		thread = new Thread(runnable);
		thread.start();
	}
	
	private void stopThread() {
		if(thread != null && thread.isAlive()) {
			thread.interrupt();
			try {
				thread.join();
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendMessage(int type) {
		if(handler == null) {
			return;
		}
		
		Message message = handler.obtainMessage();
		message.what = type;
		// The handler reads only what, so arg1 is always 0 here.
		message.arg1 = 0;
		message.sendToTarget();
	}
}
