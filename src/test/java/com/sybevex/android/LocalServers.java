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
        Request request = new Request.Builder()
                .url("https://backend.example/stub/user/v1/settings/" + userId)
                .header("X-Parse-Master-Key", MASTER_KEY)
                .patch(RequestBody.create(json, MediaType.parse("application/json")))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new AssertionError("settings not set: " + response.code() + " " + response.body().string());
            }
        }
    }
}
