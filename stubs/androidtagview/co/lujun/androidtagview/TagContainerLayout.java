/*
 * Stand-in for AndroidTagView (co.lujun.androidtagview), which no registry serves: written for
 * this app from its callers. A container that lays its tags out left to right in wrapping rows,
 * inside a rounded border, and passes tag clicks to one listener.
 */
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Tags here always sit to the left, wrap with no line limit and use fixed spacing and sizes.
 * AndroidTagView's container can also set gravity, a maximum number of lines, intervals and tag
 * dragging; this stub offers no way to set any of these.
 */
public class TagContainerLayout extends ViewGroup {

    private final GradientDrawable border = new GradientDrawable();
    private final int spacing;
    private Typeface tagTypeface = Typeface.DEFAULT;
    private int tagBorderColor = 0xFFBDBDBD;
    private TagView.OnTagClickListener listener;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        spacing = (int) (5 * density);
        setPadding(spacing, spacing, spacing, spacing);
        border.setCornerRadius(5 * density);
        border.setStroke(Math.max(1, (int) density), 0xFFE0E0E0);
        setBackground(border);
    }

    /** Replaces all tags; positions are the indexes in the list. */
    public void setTags(List<String> tags) {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            TagView tag = new TagView(getContext(), tags.get(i));
            tag.setTag(i);
            tag.setTypeface(tagTypeface);
            tag.setTagBorderColor(tagBorderColor);
            tag.setOnTagClickListener(listener);
            addView(tag);
        }
    }

    public void setTagTypeface(Typeface typeface) {
        tagTypeface = typeface;
        for (int i = 0; i < getChildCount(); i++) {
            ((TagView) getChildAt(i)).setTypeface(typeface);
        }
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            ((TagView) getChildAt(i)).setOnTagClickListener(listener);
        }
    }

    /** Colour of the container's own border. */
    public void setBorderColor(int color) {
        border.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), color);
    }

    public void setTagBorderColor(int color) {
        tagBorderColor = color;
        for (int i = 0; i < getChildCount(); i++) {
            ((TagView) getChildAt(i)).setTagBorderColor(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int innerWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, innerWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > innerWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        int width = widthMode == MeasureSpec.EXACTLY ? maxWidth
                : Math.min(maxWidth, widest + getPaddingLeft() + getPaddingRight());
        // Without tags the container takes no room.
        setMeasuredDimension(width, resolveSize(getChildCount() == 0 ? 0 : height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            if (x > getPaddingLeft() && x + w > innerRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + child.getMeasuredHeight());
            x += w + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
