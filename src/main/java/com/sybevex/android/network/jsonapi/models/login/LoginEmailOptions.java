package com.sybevex.android.network.jsonapi.models.login;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * The ways an e-mail address can log in: with a password, or through the login options it
 * links to.
 */
@JsonApi(type = "login.email-options")
public class LoginEmailOptions extends Resource {

	@Json(name = "hasPasswordLogin")
	public boolean hasPasswordLogin;

	@Json(name = "options")
	public HasMany<LoginOptions> options;
}
