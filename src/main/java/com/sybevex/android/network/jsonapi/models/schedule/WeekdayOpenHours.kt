package com.sybevex.android.network.jsonapi.models.schedule

import java.io.Serializable

/**
 * Represents a weekday and the opening hours for that weekday.
 */
class WeekdayOpenHours(val startTime: String, val endTime: String, val weekday: Int) : Serializable
