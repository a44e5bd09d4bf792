/*
 * JSON:API resource of type login.process, the next step after LoginOptions. It holds the
 * provider's loginUrl and callbackUrl. postLogin POSTs a LoginRequest to the login relationship's
 * related link and delivers the reply as another LoginProcess.
 */
package com.sybevex.android.network.jsonapi.models.login;

import com.parse.ParseInstallation;
import com.sybevex.android.network.jsonapi.backend.Backend;
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject;
import com.squareup.moshi.Json;

import moe.banana.jsonapi2.Document;
import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "login.process")
public class LoginProcess extends Resource {

	/**
	 * Starts as null and is set only if the parsed document contains sessionId.
	 */
	@Json(name = "sessionId")
	public String sessionId = null;

	@Json(name = "id")
	public String id;

	@Json(name = "orgName")
	public String orgName;

	@Json(name = "providerName")
	public String providerName;

	@Json(name = "loginUrl")
	public String loginUrl;

	@Json(name = "callbackUrl")
	public String callbackUrl;

	@Json(name = "login")
	public HasOne<Resource> login;

	/**
	 * The callbackUrl parameter, not the field, is what goes into the request body.
	 */
	public void postLogin(Backend backend, String callbackUrl, final JSONAPICallbackObject<LoginProcess> callback) {
		String relatedUrl = Backend.getRelatedLink(login.getLinks());

		ObjectDocument<LoginRequest> document = new ObjectDocument<>();
		// The Parse installation id identifies this device to the backend; sessionId is sent as
		// null.
		document.set(new LoginRequest(ParseInstallation.getCurrentInstallation().getInstallationId(), callbackUrl, null));

		String json = backend.getMoshi().adapter(Document.class).toJson(document);

		backend.postDocument(relatedUrl, json, callback);
	}

}
