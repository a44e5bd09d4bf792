/*
 * Collects regex patterns, each with a colour and a listener, through chained addPattern calls;
 * into then applies all of them to a TextView's current text. Each pattern is run in the order it
 * was added, and every match gets a ClickableSpan that passes the matched string to that pattern's
 * listener and can recolour the match. The spanned copy replaces the view's text, and a
 * LinkMovementMethod is set so that taps reach the spans.
 */
package com.sybevex.android.external;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the parts of a TextView's text that match patterns clickable. Spans already on the text
 * stay, so several builders can be applied to the same view.
 */
public class PatternEditableBuilder {

    public interface SpannableClickedListener {
        void onSpanClicked(String text);
    }

    /**
     * The list is never cleared, so into can be called again on another view with the same
     * patterns.
     */
    private final List<SpannablePattern> patterns = new ArrayList<>();

    /**
     * textColor -1 keeps the link colour of the view.
     */
    public PatternEditableBuilder addPattern(Pattern pattern, int textColor, SpannableClickedListener listener) {
        patterns.add(new SpannablePattern(pattern, textColor, listener));
        return this;
    }

    public void into(TextView textView) {
        // Copying into a SpannableStringBuilder keeps any spans already on the text, and matching
        // runs over this copy, so the view does not change until setText.
        SpannableStringBuilder text = new SpannableStringBuilder(textView.getText());
        for (SpannablePattern spannable : patterns) {
            Matcher matcher = spannable.pattern.matcher(text);
            while (matcher.find()) {
                // Each span keeps its own final copies of the match and the pattern. For example,
                // "#\\w+" on "a #b #c" gives two spans, which report "#b" and "#c".
                final String match = matcher.group();
                final SpannablePattern current = spannable;
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (current.listener != null) current.listener.onSpanClicked(match);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        super.updateDrawState(paint);
                        // super applies the view's link colour and underline first, and only a
                        // colour other than -1 replaces that colour.
                        if (current.textColor != -1) paint.setColor(current.textColor);
                    }
                }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text);
        // Without this movement method the TextView does not pass taps on to ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static class SpannablePattern {
        final Pattern pattern;
        final int textColor;
        final SpannableClickedListener listener;

        SpannablePattern(Pattern pattern, int textColor, SpannableClickedListener listener) {
            this.pattern = pattern;
            this.textColor = textColor;
            this.listener = listener;
        }
    }
}
