package com.sybevex.android.network.jsonapi.backend

/**
 * Responses from inviting by email
 */
enum class InviteByEmailResponse {
    /**
     * Success
     */
    SUCCESS,

    /**
     * Failure - bad email
     */
    BAD_EMAIL,

    /**
     * Unknown failure
     */
    UNKNOWN_ERROR
}
