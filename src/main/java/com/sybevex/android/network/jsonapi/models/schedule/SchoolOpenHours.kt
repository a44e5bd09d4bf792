/*
 * School opening times or a closed state, with an optional message.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import java.io.Serializable

class SchoolOpenHours (
    val startTime: String?,
    val endTime: String?,
    val isClosed: Boolean?,
    val message: String?
) : Serializable
