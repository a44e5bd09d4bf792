/*
 * Binds a list of comment Activities to rows that can slide left to reveal a delete button,
 * recycling each row's views through a ViewHolder kept as the view tag. Each getView call fills in
 * the sender, text and time, then applies the expanded flag stored for that position in
 * myViewsExpanded. An expanded row is shifted left, and touching it slides it back and hides the
 * delete area 200 ms later. Confirming the delete dialog collapses every row and passes the item
 * to CommentActivity.deleteComment.
 */
package com.sybevex.android.extra.adapter;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.Activities;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.ui.photo.CommentActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends BaseAdapter {

	private CommentActivity activity;
	private List<Activities> items;
	private Photo photo;
	private String TAG = "Sybevex.CommentAdapter";
	/**
	 * Maps each position to the last view returned for it, written at the end of every getView
	 * call.
	 */
	private Map<Integer, View> myViews = new HashMap<>();
	/**
	 * Holds the most recent delete confirmation dialog shown by a row's delete button.
	 */
	private AlertDialog dialog;
	/**
	 * Expanded flag per position; a missing key is treated as collapsed in getView, and getView
	 * writes a flag for every position it binds.
	 */
	private Map<Integer, Boolean> myViewsExpanded = new HashMap<>();

	public CommentAdapter(CommentActivity activity, Photo photo, List<Activities> items) {
		super();
		this.activity = activity;
		this.photo = photo;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Activities getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Empties the backing list in place without notifying, so the list view only changes after the
	 * caller calls notifyDataSetChanged.
	 */
	public void clear() {
		items.clear();
	}
	
	/**
	 * Only records the flag; the row moves the next time getView binds that position.
	 */
	public void setItemExpanded(int pos) {
		myViewsExpanded.put(pos, true);
	}
	
	public void setItemCollapsed(int pos) {
		myViewsExpanded.put(pos, false);
	}
	
	/**
	 * Resets keys 0 through size()-1 to false, then redraws so every bound row is re-laid out
	 * collapsed; because getView stores a flag for each position it binds, these keys are the
	 * positions already shown.
	 */
	public void setItemsCollapsed() {
		for (int i = 0; i < myViewsExpanded.size(); i++) {
			myViewsExpanded.put(i, false);
		}
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Swaps the list reference without notifying; getCount and getItem read the new list from then
	 * on.
	 */
	public void setItems(List<Activities> activities) {
		this.items = activities;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Stays false unless the stored flag says expanded, and is written back to myViewsExpanded
		// at the end, so positions seen for the first time get an explicit false.
		boolean expanded = false;
		final ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = activity.getLayoutInflater().inflate(R.layout.common_photo_comment_large, parent, false);
			
			holder = new ViewHolder();
	        holder.wrapper = (RelativeLayout) convertView.findViewById(R.id.comment_wrapper);
	        holder.holder = (LinearLayout) convertView.findViewById(R.id.comment_holder);
	        holder.content = (TextView) convertView.findViewById(R.id.comment_content);
	        holder.user = (TextView) convertView.findViewById(R.id.comment_user);
	        holder.time = (TextView) convertView.findViewById(R.id.comment_time);
	        holder.delete = (TextView) convertView.findViewById(R.id.comment_delete);
	        holder.deleteHolder = (LinearLayout) convertView.findViewById(R.id.comment_delete_holder);
	        holder.deleteColor = (RelativeLayout) convertView.findViewById(R.id.comment_delete_color);
	        // Captured once at inflation so a recycled view that received the last row's extra
	        // padding can be set back to its layout value.
	        holder.paddingBottom = convertView.getPaddingBottom();
		}
		
		// Any failure here, such as no signed-in user or a missing sender, is logged. The row's
		// texts are then cleared.
		try {
			ParseUser fromUser = getItem(position).fromUser();
			String name = "";
			// If there is no signed-in user or no sender, this throws and the outer catch blanks
			// the row; a matching username shows the localized "you" text instead of the sender's
			// name.
			if (ParseUser.getCurrentUser().getUsername().equals(fromUser.getUsername())) {
				name = SybevexActivity.s(activity, R.string.you);
			} else {
				name = fromUser.getString("name");
			}
			
			// The name is HTML-encoded before being wrapped in bold, so markup characters in a
			// name show literally; a null name becomes the text "null".
			holder.user.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(name)) + "</b>"));
			holder.content.setText(String.valueOf(getItem(position).content()));
			
			// If reading the comment's time throws, the photo's time is shown instead, and a
			// second failure is only logged.
			try {
				String time = getItem(position).time();
				holder.time.setText(String.valueOf(time));
			} catch (Exception e) {
				try {
					holder.time.setText(String.valueOf(photo.time()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
						
			// Only the last row gets a bottom padding of 20; for example, with 3 comments only
			// position 2 does, and the others get back the padding stored at inflation.
			if (position == getCount() - 1) {
		        int bottom = 20;
		        convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), bottom);
		    } else {
		        convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), holder.paddingBottom);
		    }
		} catch (Exception e) {
			e.printStackTrace();
			holder.user.setText("");
			holder.content.setText("");
			holder.time.setText("");
		}
        
        // The null check runs before the comparison because unboxing a missing flag would throw.
        if (myViewsExpanded.get(position) != null && myViewsExpanded.get(position) == true) {
            // getWidth() is 0 before the button's first layout pass, so on that pass the shift is
            // zero.
            holder.holder.setTranslationX(-holder.delete.getWidth());
            holder.deleteHolder.setVisibility(View.VISIBLE);
            
            holder.holder.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The flag is cleared first so that a rebind during the animation draws the
                    // row collapsed.
                    setItemCollapsed(position);
                    holder.holder.animate().translationX(0).setDuration(200).start();
                    holder.holder.setOnTouchListener(null);

                    // The delay matches the 200 ms slide, so the delete area hides only after the
                    // row has covered it again.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.deleteHolder.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }, 200);
                    
                    holder.holder.setOnTouchListener(null);
                    return true;
                }
            });
            
            expanded = true;
        } else {
            holder.holder.setTranslationX(0);
            holder.holder.setOnTouchListener(null);
            holder.deleteHolder.setVisibility(View.INVISIBLE);
        }
        
        // A new listener is attached on each bind so it captures the position this view now shows.
        holder.delete.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		Activities item = getItem(position);
        		ParseUser fromUser = item.fromUser();
        		
        		Boolean user = fromUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId());
        		
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog);
                builder.setTitle(SybevexActivity.s(activity, R.string.comment_delete));
                builder.setMessage(SybevexActivity.s(activity, R.string.comment_delete_really));
                builder.setNegativeButton(SybevexActivity.s(activity, R.string.cancel), null);
                builder.setPositiveButton(SybevexActivity.s(activity, R.string.comment_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Collapses all rows and redraws before the comment is handed off for
                    	// deletion.
                    	setItemsCollapsed();
                    	activity.deleteComment(getItem(position));
                    	
                    	// The same slide-back as a touch on an expanded row, so this row closes
                    	// even if it is not rebound.
                    	holder.holder.animate().translationX(0).setDuration(200).start();
                    	holder.holder.setOnTouchListener(null);

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.deleteHolder.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }, 200);
                    }
                });
                
                dialog = builder.show();
        	}
        });
        
        // Set on every bind, which also covers views that were just inflated.
        convertView.setTag(holder);
        
        myViews.put(position, convertView);
        myViewsExpanded.put(position, expanded);
        
		return convertView;
	}
	
	/**
	 * Caches one row's subviews plus the bottom padding it had when inflated.
	 */
	public class ViewHolder {
		public RelativeLayout wrapper;
        public LinearLayout holder;
        public TextView content;
        public TextView user;
        public TextView time;
        public TextView delete;
        public LinearLayout deleteHolder;
        public RelativeLayout deleteColor;
        public int paddingBottom;
	}
}
