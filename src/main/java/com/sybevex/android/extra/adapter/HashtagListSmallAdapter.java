/*
 * Shows a list of hashtag names, one TextView per row, and recycles rows through a ViewHolder kept
 * as the view tag.
 */
package com.sybevex.android.extra.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.sybevex.android.R;
import com.sybevex.android.extra.model.Hashtag;

import java.util.List;

public class HashtagListSmallAdapter extends BaseAdapter {
	
	private List<Hashtag> hashtags;
	private Context context;
	private String TAG = "HLSA-ADAPTER";

	/**
	 * Built in init with a limit of one eighth of the app's memory class in bytes; with the
	 * default sizeOf each entry counts as 1.
	 */
	private LruCache bitmapCache;
	
	public HashtagListSmallAdapter(Context context, List<Hashtag> hashtags) {
		this.context = context;
		this.hashtags = hashtags;
		
		init();
    }
	
	public void init() {
      ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
      // Converts the memory class from megabytes to bytes; for example, 64 becomes 67108864, and
      // dividing by 8 gives 8388608.
      int memClass = am.getMemoryClass() * 1024 * 1024;

      bitmapCache = new LruCache(memClass / 8);
	}

	@Override
	public int getCount() {
		return hashtags.size();
	}
	
	@Override
	public Hashtag getItem(int position) {
		return hashtags.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
        TextView title;
        Hashtag hashtag;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_hashtags_item, parent, false);
			
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(com.parse.R.id.title);
		}

		// Bind on every call so recycled rows show their own hashtag
		holder.hashtag = getItem(position);
		try {
			// A failure to read the name is only logged, so a recycled row keeps its previous
			// title.
			holder.title.setText(holder.hashtag.name());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Set on every call, which also covers a view that was just inflated.
		convertView.setTag(holder);

		return convertView;
	}

}
