/*
 * JSON:API resource of type users, mapping a user's name, email, Parse id and image from search
 * results.
 */
package com.sybevex.android.network.jsonapi.models.search;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "users")
public class User extends Resource {

	@Json(name = "id")
	public String id;

	@Json(name = "name")
	public String name;

	@Json(name = "email")
	public String email;

	@Json(name = "parseId")
	public String parseId;

	/**
	 * Mapped as a plain string, exactly as the backend sends it.
	 */
	@Json(name = "image")
	public String image;

}
