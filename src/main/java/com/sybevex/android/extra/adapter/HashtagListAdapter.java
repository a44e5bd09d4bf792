/*
 * Renders a mixed list of GroupListDataItem entries whose type field picks the row kind: types 0
 * to 3 and 6 are menu options with fixed labels, 4 is a hashtag group, and 5 is a header with a
 * create button. Group rows slide left to show a delete or leave action, driven by a per-position
 * flag in a SparseBooleanArray. Confirming that action deletes the hashtag together with its
 * photos when the current user created it, or leaves it otherwise, then posts reload
 * notifications. Group rows also build a member list and load a cover thumbnail and a photo count
 * in the background, checking that the holder still shows the same hashtag before writing.
 */
package com.sybevex.android.extra.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bolts.Continuation;
import bolts.Task;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.Notify;
import com.sybevex.android.extra.model.Hashtag;
import com.sybevex.android.extra.model.Photo;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.extra.view.SquaredImageView;
import com.sybevex.android.extra.view.SquaredRelativeLayout;
import com.sybevex.android.network.Fetch;
import com.sybevex.android.network.GetImage;

import java.util.ArrayList;
import java.util.List;

public class HashtagListAdapter extends BaseAdapter {

    /**
     * Replaced as a whole by updateData, never edited in place.
     */
    private ArrayList<GroupListDataItem> listData = new ArrayList<>();
    private String TAG = "HLAB-ADAPTER";
    private Activity activity;
    /**
     * SparseBooleanArray.get returns false for a missing key, so a position never flagged draws
     * collapsed.
     */
    private SparseBooleanArray myViewsExpanded = new SparseBooleanArray();
    
    /**
     * Swaps the list reference and redraws immediately.
     */
    public void updateData(ArrayList<GroupListDataItem> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }
    
    public HashtagListAdapter(Activity activity) {
    	this.activity = activity;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public GroupListDataItem getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // Must exceed every type value returned by getItemViewType; types run from 0 to 6, hence
        // 7.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the item type as the view type means a recycled view always comes from the same
        // layout, which the tag casts in each builder rely on.
        return listData.get(position).type;
    }
    
    public void setItemExpanded(int pos) {
		myViewsExpanded.put(pos, true);
	}
	
	public void setItemCollapsed(int pos) {
		myViewsExpanded.put(pos, false);
	}
	
	/**
	 * Resets keys 0 through size()-1, where size() is the number of keys stored, then redraws.
	 */
	public void setItemsCollapsed() {
		for (int i = 0; i < myViewsExpanded.size(); i++) {
			myViewsExpanded.put(i, false);
		}
		
		this.notifyDataSetChanged();
	}
    
    private View getMenuOptionView(View convertView, ViewGroup parent, GroupListDataItem item) {
		MenuOptionHolder holder = null;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.menu_item_option, parent, false);
			holder = new MenuOptionHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.menu_option_text_view);
			convertView.setTag(holder);
        } else {
            holder = (MenuOptionHolder) convertView.getTag();
        }
		
		// Cleared first so a recycled view whose type matches none of the branches below does not
		// keep an old label.
		holder.textView.setText("");
		
		if (item.type == 0) {
			holder.textView.setText(R.string.menu_item_presence);
		} else if (item.type == 1) {
			holder.textView.setText(R.string.menu_item_schedule);
		} else if (item.type == 2) {
			holder.textView.setText(R.string.menu_item_calendar);
		} else if (item.type == 3) {
			holder.textView.setText(R.string.menu_item_food_menu);
		} else if (item.type == 6) {
			holder.textView.setText(R.string.menu_item_ska);
		}
		
		return convertView;
	}
    
    private View getHeaderView(View convertView, ViewGroup parent, View.OnClickListener onClickListener) {
        HeaderViewHolder holder;
        if (convertView != null) {
            holder = (HeaderViewHolder) convertView.getTag();
        } else {
            convertView = activity.getLayoutInflater().inflate(R.layout.menu_item_header, parent, false);
            holder = new HeaderViewHolder();
            
            holder.groupsHeaderTitleTextView = (TextView) convertView.findViewById(R.id.groups_header_title_text_view);
            holder.groupsHeaderNewGroupTextView = (TextView) convertView.findViewById(R.id.groups_header_new_group_text_view);
            holder.groupsHeaderPlusImageView = (ImageView) convertView.findViewById(R.id.groups_header_plus);
            holder.newGroupButton = (Button) convertView.findViewById(R.id.new_group_button);
            // The listener is attached only when the view is inflated, so a recycled header keeps
            // the listener from its first bind.
            holder.newGroupButton.setOnClickListener(onClickListener);

            convertView.setTag(holder);
        }
        
        // Visibility is worked out again on every bind; INVISIBLE keeps the space the button takes
        // up in the layout.
        holder.groupsHeaderPlusImageView.setVisibility(!SybevexUser.canCreateGroup() ? View.INVISIBLE : View.VISIBLE);
        holder.newGroupButton.setVisibility(!SybevexUser.canCreateGroup() ? View.INVISIBLE : View.VISIBLE);
        holder.groupsHeaderNewGroupTextView.setVisibility(!SybevexUser.canCreateGroup() ? View.INVISIBLE : View.VISIBLE);
        
        holder.groupsHeaderTitleTextView.setText(activity.getString(R.string.your_groups), null);
        holder.groupsHeaderNewGroupTextView.setText(activity.getString(R.string.create_hashtag));
        
        return convertView;
    }
    
    static class HeaderViewHolder {
        TextView groupsHeaderTitleTextView;
        TextView groupsHeaderNewGroupTextView;
        ImageView groupsHeaderPlusImageView;
        Button newGroupButton;
    }
    
    public static class MenuOptionHolder {
        public TextView textView;
    }

    private View getGroupView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = activity.getLayoutInflater().inflate(R.layout.hashtags_list_item, parent, false);
            holder = new ViewHolder();
            holder.wrapper = (RelativeLayout) convertView.findViewById(R.id.hashtag_list_item);
            holder.holder = (LinearLayout) convertView.findViewById(R.id.hashtag_list_item_holder);
            holder.img = (SquaredImageView) convertView.findViewById(R.id.hashtag_list_item_img);
            
            holder.title = (TextView) convertView.findViewById(R.id.hashtag_list_item_title);
            holder.amount = (TextView) convertView.findViewById(R.id.hashtag_list_item_amount);
            holder.date = (TextView) convertView.findViewById(R.id.hashtag_list_item_date);
            holder.user = (TextView) convertView.findViewById(R.id.hashtag_list_item_user);
            holder.delete = (TextView) convertView.findViewById(R.id.hashtag_list_item_delete);
            holder.deleteHolder = (SquaredRelativeLayout) convertView.findViewById(R.id.hashtag_list_item_delete_holder);
            holder.deleteColor = (RelativeLayout) convertView.findViewById(R.id.hashtag_list_item_delete_color);

            convertView.setTag(holder);
        }

        // Group rows read the item's group field, which getView uses only for type 4.
        final Hashtag hashtag = getItem(position).group;

        holder.title.setText(hashtag.name());
        holder.date.setText("");
        // Records which hashtag this holder now shows, so the background callbacks below can
        // detect that the row was rebound.
        holder.hashtag = hashtag;

        try {
            // The creator gets a red "delete" action; anyone else gets a yellow "leave" action. If
            // the creator or current user cannot be read, the yellow "leave" action is shown.
            String createdBySelf = hashtag.createdBy().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) ? "true" : "false";
            Boolean user = createdBySelf.equals("true");
            
            holder.delete.setText(activity.getString(user ? R.string.hashtag_delete : R.string.hashtag_leave));
            holder.deleteColor.setBackgroundColor(activity.getResources().getColor(user ? R.color.btn_action_red : R.color.btn_action_yellow));
        } catch (Exception e) {
            e.printStackTrace();
            holder.delete.setText(activity.getString(R.string.hashtag_leave));
            holder.deleteColor.setBackgroundColor(activity.getResources().getColor(R.color.btn_action_yellow));
        }

        // A missing key reads as false, so only positions explicitly flagged open are shifted.
        if (myViewsExpanded.get(position)) {
            // getWidth() is 0 before the button's first layout pass, so on that pass the shift is
            // zero.
            holder.holder.setTranslationX(-holder.delete.getWidth());
            holder.deleteHolder.setVisibility(View.VISIBLE);
            
            holder.holder.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    holder.holder.animate().translationX(0).setDuration(200).start();
                    holder.holder.setOnTouchListener(null);
                    setItemCollapsed(position);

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
        } else {
            holder.holder.setTranslationX(0);
            holder.deleteHolder.setVisibility(View.INVISIBLE);
            holder.holder.setOnTouchListener(null);
        }
        
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The comparison is null-checked step by step, so a missing creator, user or id
            	// selects the leave branch instead of throwing.
            	String createdBySelf = hashtag.createdBy() != null && ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null && ParseUser.getCurrentUser().getObjectId().equals(hashtag.createdBy().getObjectId()) ? "true" : "false";
                final Boolean user = createdBySelf.equals("true");
                
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialog);
                builder.setTitle(activity.getString(user ? R.string.hashtag_delete_hashtag : R.string.hashtag_leave_hashtag));
                builder.setMessage(activity.getString(user ? R.string.hashtag_delete_really : R.string.hashtag_leave_really));
                builder.setNegativeButton(activity.getString(R.string.cancel), null);
                builder.setPositiveButton(activity.getString(user ? R.string.hashtag_delete : R.string.hashtag_leave), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Collapses all rows and redraws before the async work starts.
                        setItemsCollapsed();
                        
                        if (user) {
                        	// All photos are fetched first so deleteHashtag receives them; if that
                        	// fetch fails, the error is only logged and no deletion or reload
                        	// takes place.
                        	Fetch.allPhotosInHashtag(hashtag, new FindCallback<Photo>() {
								
								@Override
								public void done(List<Photo> photos, ParseException pe) {
									if (pe == null) {
										SybevexActivity.deleteHashtag(hashtag, photos)
	                                	.continueWith(new Continuation<Void, Void>() {
	                                		
	                                		@Override
											public Void then(Task<Void> task) {
	                                			// Success is only logged; both reload notifications
	                                			// below are posted whether or not the deletion
	                                			// failed.
	                                			if (task.getError() == null) {
	                                    			Log.d(TAG, "=============== Removed hashtag: " + hashtag.name());
	                                        		Log.d(TAG, "====================================================");
	                                            }
	                                			
	                                			Notify.notify(activity, "HASHTAGS_RELOAD");
	                                			Notify.notify(activity, "HOME_RELOAD");
	                                			
	                                			return null;
											}
										});
									} else {
										Log.e(TAG, pe.toString());
									}
								}
							});
                        } else {
                        	// Leaving posts only the hashtag reload, and does so even when the
                        	// task failed.
                        	SybevexActivity.leaveHashtag(activity, hashtag)
                        	.continueWith(new Continuation<Void, Void>() {
								
								@Override
								public Void then(Task<Void> task) {
									if (task.getError() == null) {
										Log.d(TAG, "Success!");
									} else {
										task.getError().printStackTrace();
									}
									
									Notify.notify(activity, "HASHTAGS_RELOAD");
									
									return null;
								}
							});
                        }
                        
                        // The slide-back starts right after the async call is dispatched, without
                        // waiting for it to finish.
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
                
                builder.show();
            }
        });
        
        try {
            // Builds a comma-separated list that starts with the localized "you", then adds the
            // creator unless that is the current user, then each shared user other than the
            // current user. For example, created by A and shared with the current user and B, it
            // gives "you, A, B".
            StringBuilder builder = new StringBuilder(activity.getString(R.string.you));

            // When sharedWith is null, only the "you" text is shown.
            if (holder.hashtag.sharedWith() != null) {
                if (!holder.hashtag.createdBy().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                    builder.append(", ");
                    builder.append(holder.hashtag.createdBy().getString("firstName"));
                }


                for (int i = 0; i < holder.hashtag.sharedWith().size(); ++i) {
                    ParseUser user = (ParseUser) holder.hashtag.sharedWith().get(i);
                    if (!user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                        builder.append(", ");
                        builder.append(user.getString("firstName"));
                    }
                }
            }

            holder.user.setText(builder.toString());
        } catch (Exception ex) {
            holder.user.setText(null);
            Log.d(TAG, "WHERE THE NULL POINTER GETS CAUGHT?");
            ex.printStackTrace();
        }

        // The placeholder goes in first so a recycled row does not show the previous hashtag's
        // cover while the fetch runs.
        holder.img.setImageResource(R.drawable.group_placeholder);

        if (holder.hashtag.cover() != null) {
            holder.hashtag.cover().fetchIfNeededInBackground(new GetCallback<Photo>() {
                @Override
                public void done(Photo photo, ParseException e) {
                    if (e == null) {
                    	// The identity check drops the thumbnail if the holder has been rebound to
                    	// a different hashtag in the meantime.
                    	if (photo != null && holder.hashtag == hashtag) {
                    		GetImage.setImage(activity, photo.thumbnailFile(), holder.img);
                    	}
                    } else {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }

        // A negative amount means the count is not known yet; otherwise it is shown directly, with
        // 1 taking the singular string and 0 or 2 or more the plural.
        if (holder.hashtag.amount >= 0) {
            String amountText = "" + holder.hashtag.amount + " " + activity.getString(holder.hashtag.amount == 1 ? R.string.amount_photo : R.string.amount_photos);
            holder.amount.setText(amountText);
        } else {
            holder.amount.setText(null);

            // Captured so the callback can compare object ids and skip writing the count if the
            // holder now shows another hashtag.
            final Hashtag tempHash = holder.hashtag;
            Fetch.nrPhotosInHashtag(holder.hashtag, new CountCallback() {
                @Override
                public void done(int i, ParseException e) {
                    if (e == null) {
                    	if (tempHash.getObjectId().equals(holder.hashtag.getObjectId())) {
                    		// The count is cached on the hashtag, so later binds take the branch
                    		// above and skip the fetch.
                    		holder.hashtag.amount = i;
                            String amountText = "" + holder.hashtag.amount + " " + activity.getString(holder.hashtag.amount == 1 ? R.string.amount_photo : R.string.amount_photos);
                            holder.amount.setText(amountText);
                    	} else {
                    		Log.i(TAG, "temp and holder wasn't the same.");
                    	}
                    } else {
                        Log.e(TAG, e.toString());
                    }
                }
            });
        }

        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type picks the builder; a null item or an unknown type returns convertView
        // unchanged, which may be null.
        GroupListDataItem item = listData.get(position);
        if (item != null) {
            switch (item.type) {
                case 0: // Presence
                    return getMenuOptionView(convertView, parent, item);
                case 1: // Schedule
                    return getMenuOptionView(convertView, parent, item);
                case 2: // Calendar
                    return getMenuOptionView(convertView, parent, item);
                case 3: // Food-menu
                    return getMenuOptionView(convertView, parent, item);
                case 4: // Group
                    return getGroupView(position, convertView, parent);
                case 5: // Header
                    return getHeaderView(convertView, parent, item.listener);
                case 6: // Ska
                	return getMenuOptionView(convertView, parent, item);
                default:
                    break;
            }
        }

        return convertView;
    }

    /**
     * Caches one group row's subviews plus the hashtag it is currently bound to.
     */
    static class ViewHolder {
        RelativeLayout wrapper;
        LinearLayout holder;
        SquaredImageView img;
        TextView title;
        TextView date;
        TextView amount;
        TextView user;
        TextView delete;
        SquaredRelativeLayout deleteHolder;
        RelativeLayout deleteColor;
        Hashtag hashtag;
    }
}
