/*
 * JSON:API resource of type login.response, mapping a session token and id from the backend.
 */
package com.sybevex.android.network.jsonapi.models.login;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "login.response")
public class LoginResponse extends Resource {

	@Json(name = "sessionToken")
	public String sessionToken;

	@Json(name = "id")
	public String id;

}
