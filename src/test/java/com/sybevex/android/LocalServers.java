package com.sybevex.android;

import com.parse.ParseUser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The local servers that stubs/start.sh starts, as tests reach them: a new user on Parse, and the
 * backend stand-in's test-only way to set a user's settings (with the master key the script uses).
 */
public final class LocalServers {
    public static final String MASTER_KEY = env("PARSE_MASTER_KEY", "sybevex-master-key");

    private LocalServers() {}

    private static String env(String name, String otherwise) {
        String value = System.getenv(name);
        return value != null ? value : otherwise;
    }

    /** Signs up a new user as the app does (e-mail as username, names set), now the current user. */
    public static ParseUser signUp(String firstName, String lastName) throws Exception {
        String email = (firstName + "." + System.nanoTime() + "@example.com").toLowerCase();
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("password-1");
        user.put("firstName", firstName);
        user.put("lastName", lastName);
        user.put("name", firstName + " " + lastName);
        Looping.await(user.signUpInBackground());
        return user;
    }

    /** Sets some of a user's settings on the backend stand-in, e.g. {"roles":["teacher"]}. */
    public static void setUserSettings(String userId, String json) throws Exception {
        stub("PATCH", "/stub/user/v1/settings/" + userId, json);
    }

    /**
     * Calls one of the backend stand-in's master-key routes under /stub (what a test sets up that
     * the app can't, e.g. PUT /stub/schools/v1/guardians/{userId} {"children":["ella"]}) and
     * answers its body; fails the test if the stand-in refuses.
     */
    public static String stub(String method, String path, String json) throws Exception {
        return send(new Request.Builder().url("https://backend.example" + path).header("X-Parse-Master-Key", MASTER_KEY),
                method, json, "application/json");
    }

    /** Calls the backend stand-in as the user of the session token (what that user's app did); answers its body. */
    public static String api(String sessionToken, String method, String path, String json) throws Exception {
        return send(new Request.Builder().url("https://backend.example" + path).header("Authorization", "Bearer " + sessionToken),
                method, json, "application/vnd.api+json");
    }

    /** RUN_DIR of stubs/start.sh: the servers' data, with mail.jsonl and push.jsonl. */
    public static java.io.File runDir() {
        return new java.io.File(env("RUN_DIR", "/tmp/sybevex-local"));
    }

    /** Calls the local Parse server's REST API with the master key (setting up what others made). */
    public static String parse(String method, String path, String json) throws Exception {
        return send(new Request.Builder().url("http://localhost:1337/parse" + path)
                .header("X-Parse-Application-Id", env("PARSE_APP_ID", "sybevex")).header("X-Parse-Master-Key", MASTER_KEY),
                method, json, "application/json");
    }

    /** Sends the request with the JSON body (if any) and answers the body; fails the test if refused. */
    private static String send(Request.Builder request, String method, String json, String type) throws Exception {
        Request built = request.method(method, json == null ? null : RequestBody.create(json, MediaType.parse(type))).build();
        try (Response response = new OkHttpClient().newCall(built).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) throw new AssertionError(method + " " + built.url() + ": " + response.code() + " " + body);
            return body;
        }
    }
}
