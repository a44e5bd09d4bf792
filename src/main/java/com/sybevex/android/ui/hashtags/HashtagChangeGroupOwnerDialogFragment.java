/*
 * Bottom sheet that lists users to choose a new group owner from. The list arrives through
 * newInstance, and the hosting context must implement ItemClickListener, which onAttach checks and
 * stores. onViewCreated passes that list and listener to the adapter, so taps on a row go to the
 * host. The listener is cleared in onDetach.
 */
package com.sybevex.android.ui.hashtags;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.parse.ParseUser;
import com.sybevex.android.R;
import com.sybevex.android.ui.hashtags.ChangeGroupOwnerBottomSheet.ChangeGroupOwnerBottomSheetAdapter;

import java.util.List;
import java.util.Objects;

public class HashtagChangeGroupOwnerDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = "HashtagChangeGroupOwnerDialogFragment";

    /**
     * Set only by newInstance and not saved in the fragment's arguments bundle, so only an
     * instance made through newInstance has the list.
     */
    private List<ParseUser> listdata;

    public static HashtagChangeGroupOwnerDialogFragment newInstance(List<ParseUser> listdata) {
        final HashtagChangeGroupOwnerDialogFragment fragment = new HashtagChangeGroupOwnerDialogFragment();
        fragment.listdata = listdata;
        return fragment;
    }

    private ItemClickListener mListener;

    public interface ItemClickListener {
        void onItemClick(ParseUser item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_group_owner_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setAdapter(new ChangeGroupOwnerBottomSheetAdapter(this.listdata, mListener));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException at attach time when the host does not implement the interface,
        // so a wrong host fails right away and not on the first tap.
        if (context instanceof ItemClickListener) {
            mListener = (ItemClickListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement ItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Runs after the view exists; requireNonNull throws if getView() returns null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // make the bottom sheet container transparent
        ((View) Objects.requireNonNull(getView()).getParent()).setBackgroundColor(Color.TRANSPARENT);

    }


}
