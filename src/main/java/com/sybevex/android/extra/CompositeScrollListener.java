/*
 * Fans scroll callbacks from one AbsListView out to several listeners, because the view holds only
 * one OnScrollListener. Listeners are called in registration order. None can be removed, and a
 * listener registered twice is called twice.
 */
package com.sybevex.android.extra;

import android.widget.AbsListView;

import java.util.ArrayList;

public class CompositeScrollListener implements AbsListView.OnScrollListener {
    private ArrayList<AbsListView.OnScrollListener> registeredListeners = new ArrayList<>();

    public void registerListener(AbsListView.OnScrollListener listener) {
        registeredListeners.add(listener);
    }

    /**
     * Lets a caller check whether any listener has been registered before it installs this one.
     */
    public boolean isEmpty() {
        return registeredListeners.isEmpty();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Registering a listener from inside a callback changes the list during this loop, and the
        // iteration then throws ConcurrentModificationException.
        for (AbsListView.OnScrollListener registedListener : registeredListeners) {
            registedListener.onScrollStateChanged(absListView, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener registedListener : registeredListeners) {
            registedListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
