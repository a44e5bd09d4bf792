/*
 * Moshi model for a resource's links object; Backend's link helpers read it and prefix each value
 * with the backend host.
 */
package com.sybevex.android.network.jsonapi.backend;

import com.squareup.moshi.Json;

public class Links {
	@Json(name = "related")
	public String related;

	@Json(name = "image")
	public String image;

	@Json(name = "messages")
	public String messages;

	@Json(name = "prev")
	public String prev;

	@Json(name = "next")
	public String next;

	@Json(name = "self")
	public String self;

	/**
	 * The JSON key is hyphenated, so the mapping is needed to reach this field.
	 */
	@Json(name = "weekly-overview")
	public String weeklyOverview;

	@Json(name = "departmentRelatives")
	public String departmentRelatives;
}
