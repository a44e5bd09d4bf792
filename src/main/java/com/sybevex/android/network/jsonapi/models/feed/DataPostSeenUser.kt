/*
 * Serializable data class holding the same nullable fields as PostSeenUser.
 */
package com.sybevex.android.network.jsonapi.models.feed

import java.io.Serializable

data class DataPostSeenUser(
    val hasSeenPost: Boolean?,
    val image: String?,
    val lastActive: String?,
    val name: String?,
    val parseId: String?,
    val roles: Array<String>?
) : Serializable
