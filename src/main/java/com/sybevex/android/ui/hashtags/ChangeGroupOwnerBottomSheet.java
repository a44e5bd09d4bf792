/*
 * Holds the list adapter of the change group owner bottom sheet in a class that cannot be
 * instantiated. The adapter binds each ParseUser to a row with a placeholder avatar and no name,
 * fetches the user's name and thumbnail asynchronously through Fetch, and forwards a tap on the
 * row to the ItemClickListener of HashtagChangeGroupOwnerDialogFragment.
 */
package com.sybevex.android.ui.hashtags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.sybevex.android.R;
import com.sybevex.android.network.Fetch;
import com.sybevex.android.network.GetImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Parts of the change group owner bottom sheet (see HashtagChangeGroupOwnerDialogFragment).
 */
public final class ChangeGroupOwnerBottomSheet {

    /**
     * The class only namespaces the nested adapter.
     */
    private ChangeGroupOwnerBottomSheet() {
    }

    /**
     * One row per user who can become the new owner. A tap hands that user to the listener.
     */
    public static class ChangeGroupOwnerBottomSheetAdapter
            extends RecyclerView.Adapter<ChangeGroupOwnerBottomSheetAdapter.ViewHolder> {

        /**
         * The list is kept as given and indexed in onBindViewHolder, so a change to it has to be
         * followed by a notify call on the adapter.
         */
        private final List<ParseUser> users;
        private final HashtagChangeGroupOwnerDialogFragment.ItemClickListener listener;

        /**
         * users may be null (a group nobody is shared with), which gives an empty list.
         */
        public ChangeGroupOwnerBottomSheetAdapter(List<ParseUser> users,
                                                  HashtagChangeGroupOwnerDialogFragment.ItemClickListener listener) {
            this.users = users;
            this.listener = listener;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final CircleImageView img;
            final TextView name;
            /**
             * The user this holder is bound to now; the fetch callback compares against it to spot
             * a row that has been recycled meanwhile.
             */
            ParseUser user;

            ViewHolder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.change_group_owner_item_img);
                name = itemView.findViewById(R.id.change_group_owner_item_name);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.change_group_owner_bottom_sheet_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            // getItemCount is 0 for a null list, so binding only happens when users is non-null.
            final ParseUser user = users.get(position);
            holder.user = user;
            // Clearing the name and resetting the avatar first keeps a recycled row from showing
            // the previous user while the fetch runs.
            holder.name.setText(null);
            holder.img.setImageResource(R.drawable.ic_account_circle_black_36dp);
            // Name and thumbnail are shown once the user's keys are fetched, if the row still
            // shows that user.
            Fetch.parseObjectkeysForUI(user, new Fetch.UICallback<ParseUser>() {
                @Override
                public void performUIActions(ParseUser result) {
                    // A null result, or a holder rebound to another user, leaves the placeholder;
                    // the check compares references, so only the same ParseUser instance passes.
                    if (result == null || holder.user != user) {
                        return;
                    }
                    holder.name.setText(result.getString("name"));
                    GetImage.setImage(holder.itemView.getContext(),
                            result.getParseFile("thumbnailProfilePicture"), holder.img);
                }
            }, "name", "thumbnailProfilePicture");

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener leaves rows inert instead of throwing.
                    if (listener != null) {
                        listener.onItemClick(user);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return users == null ? 0 : users.size();
        }
    }
}
