/*
 * JSON:API resource of type login.initiate-request; LoginOptions.postInitiate serializes it as the
 * request body.
 */
package com.sybevex.android.network.jsonapi.models.login;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "login.initiate-request")
public class LoginInitiateRequest extends Resource {
	@Json(name = "hasBankId")
	public Boolean hasBankId;

	/**
	 * Private, so code outside the class must supply hasBankId.
	 */
	private LoginInitiateRequest() {}

	public LoginInitiateRequest(Boolean hasBankId) {
		this.hasBankId = hasBankId;
	}

}
