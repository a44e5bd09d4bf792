/*
 * Adds an Authorization header with the current Parse user's session token as a bearer token to
 * each OkHttp request; with no logged-in user the request goes out unchanged.
 */
package com.sybevex.android.network;

import com.parse.ParseUser;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthorizationInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    ParseUser currentUser = ParseUser.getCurrentUser();
    if (currentUser == null) {
      return chain.proceed(chain.request());
    }

    String sessionToken = currentUser.getSessionToken();
    String authorization = "Bearer " + sessionToken;

    // newBuilder copies the original request, and header() replaces any Authorization value it
    // already had.
    Request request = chain.request().newBuilder()
      .header("Authorization", authorization)
      .build();

    return chain.proceed(request);
  }

}
