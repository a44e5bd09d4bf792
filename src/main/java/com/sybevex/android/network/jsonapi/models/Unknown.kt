/*
 * JSON:API resource with no fields, registered under the type name "default".
 */
package com.sybevex.android.network.jsonapi.models

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "default")
class Unknown : Resource()
