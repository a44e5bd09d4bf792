/*
 * Taps each clickable phrase in Welcome's legal text and checks that it opens WebViewActivity with
 * the right title and URL. open finds the phrase's first character in the spanned text and clicks
 * the single ClickableSpan there. It then reads the new page's title view and the last URL its
 * WebView loaded.
 */
package com.sybevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.sybevex.android.R;
import com.sybevex.android.Screens;
import com.sybevex.android.ui.account.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The terms and privacy phrases on Welcome open their pages in WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndPrivacyTest {

    /** Taps the phrase in Welcome's legal text and answers the page's title and URL. */
    static String[] open(Activity welcome, int phrase) throws Exception {
        TextView legal = welcome.findViewById(R.id.legalTextView);
        Spanned text = (Spanned) legal.getText();
        // The phrase is found through its string resource, so the test follows the text's wording
        // rather than fixed offsets.
        int start = text.toString().indexOf(LoginSteps.string(phrase));
        // Only spans over the phrase's first character are asked for, and exactly one must cover
        // it, so overlapping links fail here.
        ClickableSpan[] spans = text.getSpans(start, start + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        // Calling onClick directly does what a tap on that span does, without any touch
        // coordinates.
        spans[0].onClick(legal);
        WebViewActivity page = Screens.next(welcome, WebViewActivity.class);
        WebView webView = page.findViewById(R.id.account_webview);
        // Answers the title first and the URL second, the order the test reads them in.
        return new String[]{LoginSteps.text(page, R.id.account_webview_title), shadowOf(webView).getLastLoadedUrl()};
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() throws Exception {
        Activity welcome = Screens.startApp();
        String[] terms = open(welcome, R.string.legal_text_clickable_1);
        assertEquals(LoginSteps.string(R.string.account_terms_of_service), terms[0]);
        assertEquals("https://legal.example/terms", terms[1]);
        String[] privacy = open(welcome, R.string.legal_text_clickable_2);
        assertEquals(LoginSteps.string(R.string.account_privacy_policy), privacy[0]);
        assertEquals("https://legal.example/privacy", privacy[1]);
    }
}
