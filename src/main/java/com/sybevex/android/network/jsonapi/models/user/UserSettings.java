/*
 * JSON:API resource model for the "settings" type, filled by Moshi through the jsonapi2 adapter.
 * Each field takes the member with the same JSON name, and the five string arrays stay null when
 * that member is absent.
 */
package com.sybevex.android.network.jsonapi.models.user;

import com.squareup.moshi.Json;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

@JsonApi(type = "settings")
public class UserSettings extends Resource {
    @Json(name = "id")
    public String id;

    @Json(name = "type")
    public String type;

    @Json(name = "exportRestrictedTo")
    public String[] exportRestrictedTo;

    @Json(name = "featureToggles")
    public String[] featureToggles;

    @Json(name = "modules")
    public String[] modules;

    @Json(name = "prohibitions")
    public String[] prohibitions;

    @Json(name = "roles")
    public String[] roles;
}
