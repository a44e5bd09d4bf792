/*
 * Callback contract used by postDocument to deliver a single-resource JSON:API response or a
 * status error.
 */
package com.sybevex.android.network.jsonapi.backend;

import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;

public interface JSONAPICallbackObject<T extends Resource> {
    void onSuccess(ObjectDocument<T> responseDoc) throws Exception;
    void onClientError(Integer statusCode, String responseBody) throws Exception;
    void onFailure() throws Exception;
}
