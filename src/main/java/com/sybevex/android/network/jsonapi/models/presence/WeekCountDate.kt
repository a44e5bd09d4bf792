/*
 * Holds the count of present children for one date.
 */
package com.sybevex.android.network.jsonapi.models.presence

import java.io.Serializable

class WeekCountDate (
    val countPresentChildren: Int,
    val date: String
) : Serializable
