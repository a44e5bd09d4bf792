package com.sybevex.android.network.jsonapi.backend

/**
 * Both arguments may be null when the failure did not come from the backend.
 */
interface CallbackPost {
    /**
     * Called when posted successfully
     */
    fun onSuccess()

    /**
     * Called when posting failed
     * @param errorCode Error code, or null if not from backend / unknown
     * @param errorMessage Error message, or null if unknown
     */
    fun onFailure(errorCode: String?, errorMessage: String?)
}
