/*
 * Sends a form POST to the translation endpoint, reads the first translatedText from the JSON
 * reply, and stores it by target language and original text. Screens call translate and later read
 * the stored text through cachedTranslationCurrentTranslationLanguageCode, for the language chosen
 * with setCurrentTranslationLanguageCode; without a stored translation the original text is
 * returned. The cache and the current language are read and written only under the class lock,
 * either in synchronized static methods or in a block synchronized on the class inside the
 * response callback. Results are returned as bolts Tasks, which the OkHttp callbacks complete.
 */
package com.sybevex.android.extra;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bolts.Task;
import bolts.TaskCompletionSource;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Translates post texts with the Google Cloud Translation API (v2) and keeps the translations, so
 * the screens can show every text in the language the user picked last.
 */
public class GoogleTranslateController {

    private static final String TRANSLATE_URL = "https://translation.googleapis.com/language/translate/v2";

    /**
     * Arrays.asList makes this list fixed-size, and suppportedLanguageCodes returns it as it is.
     */
    private static final List<String> LANGUAGE_CODES = Arrays.asList(
            "ar", "bs", "da", "de", "el", "en", "es", "fa", "fi", "fr", "hr", "hu", "it", "ja", "ko",
            "ku", "nl", "no", "pl", "pt", "ro", "ru", "so", "sq", "sr", "sv", "th", "ti", "tr", "uk",
            "ur", "vi", "zh");

    /**
     * A single client serves every request, so all calls share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Translations by language code and original text.
     */
    private static final Map<String, Map<String, String>> cache = new HashMap<>();

    /**
     * Stays null until a language is set, and while it is null every cached lookup returns the
     * original text.
     */
    private static String currentTranslationLanguageCode = null;

    /**
     * The languages a text can be translated into.
     */
    public static List<String> suppportedLanguageCodes() {
        return LANGUAGE_CODES;
    }

    /**
     * null shows the original texts.
     */
    public static synchronized void setCurrentTranslationLanguageCode(String langCode) {
        currentTranslationLanguageCode = langCode;
    }

    public static synchronized void clearTranslationCache() {
        cache.clear();
    }

    /**
     * The text in the current language when it has been translated into it, else the text itself.
     */
    public static synchronized String cachedTranslationCurrentTranslationLanguageCode(String text) {
        if (text == null || currentTranslationLanguageCode == null) return text;
        // Example: once translate(ctx, "de", "Hello") has stored "Hallo", and the current language
        // is "de", "Hello" returns "Hallo". With the language set to "fr" and nothing stored for
        // it, "Hello" is returned.
        Map<String, String> translations = cache.get(currentTranslationLanguageCode);
        String translation = translations == null ? null : translations.get(text);
        return translation != null ? translation : text;
    }

    /**
     * Translates the text into the language and keeps the result. An empty text needs no request.
     */
    public static Task<String> translate(Context context, final String langCode, final String text) {
        final TaskCompletionSource<String> completion = new TaskCompletionSource<>();
        // A null or blank text such as "  " completes at once with the input. It is not cached,
        // and no request is made.
        if (text == null || text.trim().isEmpty()) {
            completion.setResult(text);
            return completion.getTask();
        }
        Request request = new Request.Builder()
                .url(TRANSLATE_URL)
                .post(new FormBody.Builder()
                        .add("q", text)
                        .add("target", langCode)
                        .add("format", "text")
                        .add("key", context.getString(com.sybevex.android.R.string.google_translate_api_key))
                        .build())
                .build();
        // enqueue runs the call on OkHttp's threads, so the task completes there and not on the
        // caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                completion.setError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check so that the error can include the
                    // server's reply.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("Translation failed: " + response.code() + " " + body);
                    }
                    // Only the first entry is read, because the request sends a single q.
                    String translation = new JSONObject(body).getJSONObject("data")
                            .getJSONArray("translations").getJSONObject(0).getString("translatedText");
                    // This lock is the same one the synchronized static methods hold, so reads
                    // never see a map in the middle of an update.
                    synchronized (GoogleTranslateController.class) {
                        Map<String, String> translations = cache.get(langCode);
                        // The map for a language is created when its first result arrives.
                        if (translations == null) {
                            translations = new HashMap<>();
                            cache.put(langCode, translations);
                        }
                        translations.put(text, translation);
                    }
                    completion.setResult(translation);
                } catch (Exception e) {
                    completion.setError(e);
                } finally {
                    // Closing in finally releases the response on every path, whether it succeeded
                    // or failed.
                    response.close();
                }
            }
        });
        return completion.getTask();
    }
}
