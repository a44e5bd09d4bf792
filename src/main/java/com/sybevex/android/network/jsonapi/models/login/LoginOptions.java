/*
 * JSON:API resource of type login.options, listing an organisation and login provider. Its
 * initiate relationship carries the link to which postInitiate POSTs a LoginInitiateRequest; the
 * response is delivered as a LoginProcess.
 */
package com.sybevex.android.network.jsonapi.models.login;

import com.sybevex.android.network.jsonapi.backend.Backend;
import com.sybevex.android.network.jsonapi.backend.JSONAPICallbackObject;
import com.squareup.moshi.Json;

import moe.banana.jsonapi2.Document;
import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "login.options")
public class LoginOptions extends Resource {

	@Json(name = "id")
	public String id;

	@Json(name = "orgName")
	public String orgName;

	@Json(name = "providerName")
	public String providerName;

	@Json(name = "initiate")
	public HasOne<Resource> initiate;

	/**
	 * Takes the initiate relationship's related link and wraps a LoginInitiateRequest in an
	 * ObjectDocument. It serializes the document with the backend's Moshi and POSTs it; initiate
	 * must have been populated from a parsed response first.
	 */
	public void postInitiate(Backend backend, boolean hasBankId, final JSONAPICallbackObject<LoginProcess> callback) {
		String relatedUrl = Backend.getRelatedLink(initiate.getLinks());

		ObjectDocument<LoginInitiateRequest> document = new ObjectDocument<>();
		document.set(new LoginInitiateRequest(hasBankId));

		String json = backend.getMoshi().adapter(Document.class).toJson(document);

		backend.postDocument(relatedUrl, json, callback);
	}
}
