/*
 * Embedded presence for one schedule date, where type is always set.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import java.io.Serializable

class ScheduleDateChildPresence (
    var startTime: String?,
    var endTime: String?,
    var type: String)
    : Serializable
