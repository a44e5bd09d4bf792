/*
 * Stand-in for AndroidTagView (co.lujun.androidtagview), which no registry serves: written for
 * this app from its callers. One tag chip: a rounded, bordered label that reports clicks and long
 * clicks to the listener with its position and text.
 */
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TagView extends TextView {

    /**
     * This stub calls only onTagClick and onTagLongClick. Its tags show no cross and cannot be
     * dragged, so onSelectedTagDrag and onTagCrossClick are never called here, unlike in
     * AndroidTagView, whose tags can have both.
     */
    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    private final GradientDrawable background = new GradientDrawable();
    private OnTagClickListener listener;

    public TagView(Context context, String text) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setText(text);
        setSingleLine(true);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setTextColor(0xFF424242);
        setPadding((int) (10 * density), (int) (4 * density), (int) (10 * density), (int) (4 * density));
        background.setCornerRadius(14 * density);
        background.setColor(0xFFEEEEEE);
        background.setStroke(Math.max(1, (int) density), 0xFFBDBDBD);
        setBackground(background);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTagClick((Integer) getTag(), getText().toString());
                }
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onTagLongClick((Integer) getTag(), getText().toString());
                }
                return listener != null;
            }
        });
    }

    void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    void setTagBorderColor(int color) {
        background.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), color);
    }
}
