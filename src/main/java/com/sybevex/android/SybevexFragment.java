package com.sybevex.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SybevexFragment extends Fragment implements SybevexBase {

    public final String TAG = "SybevexFragment";

    private View rootView;

    public boolean hasInitializedRootView;

    public void getItems(boolean clear){
    }

    /**
     * Forces the next getPersistentView to inflate a fresh layout.
     */
    public void clearMemory(){
        rootView = null;
    }

    /**
     * s and c need an attached fragment.
     */
    public String s(int idString) {
        return getActivity().getString(idString);
    }

    public int c(int idColor) {
        return getActivity().getResources().getColor(idColor);
    }

    /**
     * Reuses one root view across onCreateView calls so state survives; inflated with a null
     * parent, so parent layout params are not applied.
     */
    public View getPersistentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResId) {

        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(layoutResId, null);
        } else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is same.
            // So we must remove rootView from the existing parent view group
            // (it will be added back).
            try {
                ViewGroup vg = ((ViewGroup) rootView.getParent());
                vg.removeView(rootView);
            } catch (Exception e) {
                // Ignored: the view may have no parent yet
            }
        }
        return rootView;
    }

    public boolean isConnected(){
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network counts as not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    protected int getDP(int px)
    {
        // Despite the name, px is read as dp and converted to pixels: 16 at density 2.0 gives 32;
        // the cast truncates.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
    }
}
