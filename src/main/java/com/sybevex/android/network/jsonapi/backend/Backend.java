/*
 * Wraps an OkHttp client for the JSON:API backend. The constructor builds the client with
 * authorization, user-agent and version interceptors, plus a language interceptor if asked. Each
 * request method builds an OkHttp Request and enqueues it asynchronously. Results come back
 * through a RequestCallback: 2xx bodies go to onSuccess, other status codes to onClientError, and
 * transport or handler exceptions to onFailure along with the stored Activity. postDocument adds
 * JSON:API parsing on top of postRequest, and the static link helpers turn relative links into
 * absolute URLs on the fixed backend host.
 */
package com.sybevex.android.network.jsonapi.backend;

import android.app.Activity;

import com.sybevex.android.network.AuthorizationInterceptor;
import com.sybevex.android.network.LanguageInterceptor;
import com.sybevex.android.network.UserAgentInterceptor;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

import moe.banana.jsonapi2.Document;
import moe.banana.jsonapi2.JsonBuffer;
import moe.banana.jsonapi2.ObjectDocument;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Backend {
    /**
     * Built once in the constructor with its interceptor chain, and shared by every request this
     * instance sends.
     */
    OkHttpClient client;
    /**
     * Handed to every RequestCallback.onFailure call, so failure handlers can reach the Activity.
     */
    Activity context;

    //Datalag
    private final JsonApi jsonapi;
    /**
     * Supplies the Moshi instance that postDocument and the login models use to serialize and
     * parse JSON:API documents.
     */
    public Moshi getMoshi()  { return jsonapi.getMoshi(); }

    /**
     * OkHttp runs application interceptors in the order they are added, so authorization is
     * applied first and language, when present, last.
     */
    private OkHttpClient buildClient(Boolean withLanguage, Activity context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new AuthorizationInterceptor());
        builder.addInterceptor(new UserAgentInterceptor(context));
        builder.addInterceptor(new VersionInterceptor(context));
        // When false, requests go out without the language interceptor; every other interceptor is
        // always added.
        if (withLanguage) {
            builder.addInterceptor(new LanguageInterceptor());
        }
        return builder.build();
    }

    /**
     * The client is built before context is stored, so the interceptors get the Activity from the
     * parameter, not from the field.
     */
    public Backend(Activity context, Boolean withLanguage) {
        this.client = buildClient(withLanguage, context);
        this.context = context;

        //Datalag
        jsonapi = new JsonApi();
    }

    /**
     * Decodes the resource's links object from the buffer with a fresh Moshi adapter for Links and
     * returns its related entry made absolute. A value such as /a/b becomes the backend host
     * followed by /a/b.
     */
    static public String getRelatedLink(JsonBuffer jsonb) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Links> links_adapter = moshi.adapter(Links.class);
        Links links = jsonb.get(links_adapter);

        // A missing related key gives null, so callers get null and never a bare host URL.
        if (links.related == null) {
            return null;
        }

        return "https://backend.service.example" + links.related;
    }

    /**
     * Reads meta.unreadNotifications, returning 0 both for a null buffer and for a meta object
     * without the count, so callers always get a usable number.
     */
    static public int getUnreadNotifications(JsonBuffer jsonb) {
        if (jsonb != null) {
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<Meta> meta_adapter = moshi.adapter(Meta.class);
            Meta meta = jsonb.get(meta_adapter);
            if (meta.getUnreadNotifications() == null) {
                return 0;
            }
            return meta.getUnreadNotifications();
        }
        else {
            return 0;
        }
    }

    /**
     * Same as getRelatedLink but for the pagination next link; returns null on the last page,
     * where no next key is present.
     */
    static public String getNextLink(JsonBuffer jsonb) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Links> links_adapter = moshi.adapter(Links.class);
        Links links = jsonb.get(links_adapter);

        if (links.next == null) {
            return null;
        }

        return "https://backend.service.example" + links.next;
    }

    /**
     * Pagination previous link made absolute, or null when absent.
     */
    static public String getPrevLink(JsonBuffer jsonb) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Links> links_adapter = moshi.adapter(Links.class);
        Links links = jsonb.get(links_adapter);

        if (links.prev == null) {
            return null;
        }

        return "https://backend.service.example" + links.prev;
    }

    /**
     * The resource's own URL made absolute, or null when absent.
     */
    static public String getSelfLink(JsonBuffer jsonb) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Links> links_adapter = moshi.adapter(Links.class);
        Links links = jsonb.get(links_adapter);

        if (links.self == null) {
            return null;
        }

        return "https://backend.service.example" + links.self;
    }

    /**
     * Image link made absolute, or null when absent.
     */
    static public String getImageLink(JsonBuffer jsonb) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Links> links_adapter = moshi.adapter(Links.class);
        Links links = jsonb.get(links_adapter);

        if (links.image == null) {
            return null;
        }

        return "https://backend.service.example" + links.image;
    }

    /**
     * Reads the hyphenated weekly-overview key through Links.weeklyOverview.
     */
    static public String getWeekLink(JsonBuffer jsonb) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Links> links_adapter = moshi.adapter(Links.class);
        Links links = jsonb.get(links_adapter);

        if (links.weeklyOverview == null) {
            return null;
        }

        return "https://backend.service.example" + links.weeklyOverview;
    }

    /**
     * Department relatives link made absolute, or null when absent.
     */
    static public String getDepartmentRelativesLink(JsonBuffer jsonb) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<Links> links_adapter = moshi.adapter(Links.class);
        Links links = jsonb.get(links_adapter);

        if (links.departmentRelatives == null) {
            return null;
        }

        return "https://backend.service.example" + links.departmentRelatives;
    }

    /**
     * POSTs a serialized JSON:API document and parses a 2xx response into an ObjectDocument for
     * the caller. Status errors are passed straight through to callback.onClientError.
     */
    public void postDocument(String url, String json, final JSONAPICallbackObject callback) {
        RequestBody body;

        // An empty string produces a zero-byte body with no Content-Type; any other string is sent
        // as application/json.
        if (json.length() == 0) {
            body = RequestBody.create(null, new byte[0]);
        } else {
            body = RequestBody.create(json, MediaType.parse("application/json"));
        }

        postRequest(url, body, new RequestCallback() {

            @Override
            public void onSuccess(String response) throws Exception {
                Moshi moshi = getMoshi();
                JsonAdapter<Document> adapter = moshi.adapter(Document.class);
                // Exceptions thrown while parsing or in callback.onSuccess are caught in request()
                // and go to the RequestCallback's onFailure with the Activity, not to this
                // callback's onFailure.
                ObjectDocument document = adapter.fromJson(response).asObjectDocument();
                callback.onSuccess(document);
            }

            @Override
            public void onClientError(Integer statusCode, String responseBody) throws Exception {
                callback.onClientError(statusCode, responseBody);
            }

        });
    }

    /**
     * Sends a GET with no body and handles the response the same way request() does.
     */
    public void getRequest(String url, final RequestCallback callback) {
        Request request;

        request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(context, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // isSuccessful covers codes 200 to 299; anything else, including 5xx, goes to
                // onClientError with the code and the raw body text.
                if (response.isSuccessful()) {
                    try {
                        callback.onSuccess(response.body().string());
                    } catch (Exception e) {
                        callback.onFailure(context, e);
                    }
                    // Reached whether or not the callback threw, so the response is closed on both
                    // paths.
                    response.close();
                } else {
                    try {
                        callback.onClientError(response.code(), response.body().string());
                    } catch (Exception e) {
                        callback.onFailure(context, e);
                    }
                    response.close();
                }
            }
        });
    }

    /**
     * PUT with the given body, sent through request().
     */
    public void putRequest(String url, RequestBody body, final RequestCallback callback) {
        Request request;

        request = new Request.Builder()
                .url(url)
                .put(body)
                .build();

        request(request, callback);
    }

    /**
     * POST with the given body; postDocument builds on this.
     */
    public void postRequest(String url, RequestBody body, final RequestCallback callback) {
        Request request;

        request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        request(request, callback);
    }

    public void patchRequest(String url, RequestBody body, final RequestCallback callback) {
        Request request;

        request = new Request.Builder()
                .url(url)
                .patch(body)
                .build();

        request(request, callback);
    }

    /**
     * Shared send path for PUT, POST, PATCH and DELETE. The callbacks run on OkHttp's dispatcher
     * thread, not on the Activity's UI thread.
     */
    private void request(Request request, final RequestCallback callback) {
        if (request != null) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(context, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is read fully into a String before the callback runs.
                    if (response.isSuccessful()) {
                        try {
                            callback.onSuccess(response.body().string());
                        } catch (Exception e) {
                            callback.onFailure(context, e);
                        }
                        response.close();
                    } else {
                        try {
                            callback.onClientError(response.code(), response.body().string());
                        } catch (Exception e) {
                            callback.onFailure(context, e);
                        }
                        response.close();
                    }
                }
            });
        }
    }

    /**
     * DELETE with no body, sent through request().
     */
    public void deleteRequest(String url, final RequestCallback callback) {
        Request request;

        request = new Request.Builder()
                .url(url)
                .delete()
                .build();

        request(request, callback);
    }
}
