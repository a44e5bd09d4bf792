package com.sybevex.android.extra;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to a single listener and signals when a fling ends.
 */
public class MyScrollView extends ScrollView {

    public interface OnEndScrollListener {
        void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy);

        void onEndScroll();
    }

    private boolean mIsFling;

    private OnEndScrollListener mOnEndScrollListener;

    public MyScrollView(Context context) {
        this(context, null, 0);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        // The flag is set after super.fling. Scrolling by drag alone never leads to onEndScroll.
        mIsFling = true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The fling counts as ended when a step is under 2 px, the top is reached, or the bottom
        // is reached. With t=500 and oldt=499, the 1 px step ends it.
        if (mIsFling && (Math.abs(t - oldt) < 2 || !canScrollVertically(1) || t == 0)) {
            // The fling has slowed to a stop or reached an edge.
            if (mOnEndScrollListener != null) mOnEndScrollListener.onEndScroll();
            // Reset so that onEndScroll fires only once per fling.
            mIsFling = false;
        }
        // Forwarded on every change, after any onEndScroll for the same change.
        if (mOnEndScrollListener != null)
            mOnEndScrollListener.onScrollChanged(this, l, t, oldl, oldt);
    }

    public OnEndScrollListener getOnEndScrollListener() {
        return mOnEndScrollListener;
    }

    public void setOnEndScrollListener(OnEndScrollListener onEndScrollListener) {
        this.mOnEndScrollListener = onEndScrollListener;
    }
}
