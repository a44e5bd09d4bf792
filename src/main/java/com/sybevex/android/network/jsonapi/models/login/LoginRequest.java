/*
 * JSON:API resource of type login.request, holding the device installation id and the callback URL
 * that LoginProcess.postLogin sends.
 */
package com.sybevex.android.network.jsonapi.models.login;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "login.request")
public class LoginRequest extends Resource {
	@Json(name = "installationId")
	public String installationId;

	@Json(name = "callbackUrl")
	public String callbackUrl = null;

	@Json(name = "sessionId")
	public String sessionId = null;

	/**
	 * Private, so code outside the class must use the three-argument constructor.
	 */
	private LoginRequest() {}

	/**
	 * Any argument may be null; the fields take the values as given.
	 */
	public LoginRequest(String installationId, String callbackUrl, String sessionId) {
		this.installationId = installationId;
		this.callbackUrl = callbackUrl;
		this.sessionId = sessionId;
	}
}
