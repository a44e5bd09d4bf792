/*
 * Callback contract for JSON:API responses whose data is a list of resources of type T.
 */
package com.sybevex.android.network.jsonapi.backend;

import moe.banana.jsonapi2.ArrayDocument;
import moe.banana.jsonapi2.Resource;

public interface JSONAPICallbackArray<T extends Resource> {
    void onSuccess(ArrayDocument<T> responseDoc) throws Exception;
    void onClientError(Integer statusCode, String responseBody) throws Exception;
    void onFailure() throws Exception;

}
