package com.sybevex.android.ui.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the full-screen preview. Pinch zooming a page's PhotoView can hand ViewPager a pointer
 * index it no longer tracks; that gesture is dropped here instead of crashing the screen.
 */
public class ImagePreviewViewPager extends ViewPager {

    public ImagePreviewViewPager(Context context) {
        super(context);
    }

    public ImagePreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
