/*
 * Shows the photos of a PhotoProvider, looked up by key, in a grid. Each thumbnail loads into a
 * square image, videos get a duration label, and a tap opens ImagePreviewActivity at that index.
 * The provider's list is read on every call, so the grid follows changes to it once
 * notifyDataSetChanged is called. The adapter also owns a bitmap cache sized from the device
 * memory class and passes itself to loadThumbnail.
 */
package com.sybevex.android.extra.adapter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.sybevex.android.R;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.view.SquaredImageView;
import com.sybevex.android.ui.photo.ImagePreviewActivity;
import com.sybevex.android.ui.photo.PhotoProvider;

public class PhotoGridAdapter extends BaseAdapter {
    private String TAG = "DING.ADADAPTER";
    private int activityOrigin;
    private PhotoProvider photoProvider;
    public LruCache bitmapCache;
    private ActivityManager activityManager;
    private Activity activity;

    public PhotoGridAdapter(Activity activity, String key) {
        // The same key is sent with every tap as the "key" extra, alongside the photo's position.
        this.photoProvider = PhotoProvider.Companion.getPhotoProvider(key);
        this.activity = activity;
        this.activityOrigin = 2200;
        init();
    }

    private void init() {
        this.activityManager = (ActivityManager) this.activity
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is in megabytes. A class of 256 gives 268,435,456 bytes, and one eighth
        // is 33,554,432. Bitmap entries are counted by their byte size.
        int memory = this.activityManager.getMemoryClass() * 1024 * 1024;
        int cacheSize = memory / 8;
        // sizeOf counts a Bitmap by its byte count and any other value as 1, so the limit is
        // measured in bytes only for bitmaps.
        this.bitmapCache = new LruCache<Object, Object>(cacheSize) {
            @Override
            protected int sizeOf(Object key, Object value) {
                if (value instanceof Bitmap) {
                    return ((Bitmap) value).getByteCount();
                }
                return 1;
            }
        };
    }

    // Return the number of photos
    @Override
    public int getCount() {
        return this.photoProvider.getPhotos().size();
    }

    // Return the photo at the specified position
    @Override
    public Photo getItem(int position) {
        return (Photo) this.photoProvider.getPhotos().get(position);
    }

    // Return the position as the ID
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Get a View that displays the data at the specified position in the data set
    @Override
    public View getView(final int pos, View inView, ViewGroup parent) {
        // A new row is inflated on every call and inView is not reused. Any exception while
        // building the row is printed, and null is returned if inflation itself failed.
        View itemView = null;
        try {
            itemView = this.activity.getLayoutInflater().inflate(R.layout.common_photo_grid_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.photo = getItem(pos);
            holder.img = (SquaredImageView) itemView
                    .findViewById(R.id.hashtag_item_img_single);
            holder.durationLabel = (TextView) itemView.findViewById(R.id.hashtag_item_duration_label);
            holder.wrapper = (RelativeLayout) itemView.findViewById(R.id.list_item_wrapper);
            // The position is captured in the listener so the preview opens at this photo.
            // "flatten" is always false from this grid.
            holder.wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ImagePreviewActivity.class);
                    intent.putExtra("key", photoProvider.getKey());
                    intent.putExtra("index", pos);
                    intent.putExtra("flatten", false);
                    activity.startActivity(intent);
                }
            });

            // A thumbnail failure is caught here so the duration label and the tag are still set.
            try {
                holder.photo.loadThumbnail(holder.img, this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Integer duration = holder.photo.videoDuration();
            // A photo with no duration gets no label text. Under an hour, 125 seconds gives (125 %
            // 3600) / 60 = 2 and 125 % 60 = 5, shown as "02:05".
            if (duration != null) {
                // Hours are shown only from one hour up. 3725 seconds gives 3725 / 3600 = 1,
                // (3725 % 3600) / 60 = 2 and 3725 % 60 = 5, so the label reads "1:02:05".
                if (duration >= 3600) {
                    holder.durationLabel.setText(String.format("%d:%02d:%02d",
                            duration / 3600, (duration % 3600) / 60, (duration % 60)));
                } else {
                holder.durationLabel.setText(String.format("%02d:%02d",
                        (duration % 3600) / 60, (duration % 60)));
                }
            }

            itemView.setTag(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemView;
    }

    static class ViewHolder {
        RelativeLayout wrapper;
        SquaredImageView img;
        TextView durationLabel;
        Photo photo;
    }
}
