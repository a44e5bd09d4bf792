/*
 * Binds LibraryImage items to square grid cells, using the size, inflater, context and list it
 * inherits from CustomGenericAdapter. Each bind sets a duration label for videos, a dimmed overlay
 * and check mark for selected items, and a Glide-loaded centre-cropped thumbnail. Selection is not
 * stored here: it is asked of the data provider on every bind, so the grid reflects the current
 * selection whenever rows are redrawn.
 */
package com.sybevex.android.ui.camera;

import android.content.Context;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sybevex.android.R;

import java.util.ArrayList;

class LibraryImageAdapter extends CustomGenericAdapter<LibraryImage> {
    /**
     * Lets the owner answer whether an item is selected; the adapter keeps no selection state of
     * its own.
     */
    interface LibraryImageAdapterDataProvider{
        boolean isSelected(LibraryImage image);
    }
    private final LibraryImageAdapterDataProvider dataProvider;

    LibraryImageAdapter(Context context, ArrayList<LibraryImage> arrayList, LibraryImageAdapterDataProvider dataProvider) {
        super(context, arrayList);
        this.dataProvider = dataProvider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are recycled: the holder is built once per inflated view and kept in its tag, so
        // later binds skip the findViewById calls.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.grid_view_item_image_select, null);
            viewHolder = new ViewHolder();
            viewHolder.selectedImage = (ImageView) convertView.findViewById(R.id.image_view_selected_layout);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.image_view_text);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view_image_select);
            viewHolder.view = convertView.findViewById(R.id.view_alpha);
            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();

        // The cell size is applied on every bind, including recycled views, so every cell takes
        // the adapter's current size.
        viewHolder.imageView.getLayoutParams().width = size;
        viewHolder.imageView.getLayoutParams().height = size;
        viewHolder.view.getLayoutParams().width = size;
        viewHolder.view.getLayoutParams().height = size;

        LibraryImage photo = arrayList.get(position);

        // mm:ss, with hours in front from one hour up: 3725000 ms gives 3725 s, so "1:02:05".
        if(photo.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            long millis = photo.getDuration();
            long seconds = (millis / 1000);
            long secondsPath = seconds % 60;
            long minutes = seconds % 3600 / 60;
            if (seconds >= 3600) {
                viewHolder.textView.setText(String.format("%d:%02d:%02d", seconds / 3600, minutes, secondsPath));
            } else {
                viewHolder.textView.setText(String.format("%02d:%02d", minutes, secondsPath));
            }
        }
        else {
            // Cleared for non-videos because a recycled view may still show a video's label.
            viewHolder.textView.setText("");
        }


        // Both branches set the overlay and icon, so a recycled view never keeps a previous item's
        // selected look.
        if (dataProvider.isSelected(photo)) {
            viewHolder.view.setAlpha(0.5f);
            viewHolder.selectedImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_done_white));
        } else {
            viewHolder.view.setAlpha(0f);
            viewHolder.selectedImage.setImageDrawable(null);
        }

        // Loads from the item's path with a placeholder shown until the image arrives, cropped to
        // fill the square view.
        Glide.with(context)
                .load(photo.getPath())
                .centerCrop()
                .placeholder(R.drawable.image_placeholder)
                .into(viewHolder.imageView);



        return convertView;
    }

    private static class ViewHolder {
        public View view;
        public ImageView selectedImage;
        public TextView textView;
        public ImageView imageView;
    }
}
