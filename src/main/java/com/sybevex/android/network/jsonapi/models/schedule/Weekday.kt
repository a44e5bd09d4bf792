package com.sybevex.android.network.jsonapi.models.schedule

import java.io.Serializable
import java.util.LinkedHashMap

/**
 * Represents a weekday and the child presence schedule for that weekday.
 */
class Weekday(var childPresence: ChildPresence, val weekday: Int, var message: String?) : Serializable {

    /**
     * Create JSON representation of this object.
     *
     * @return JSON representation of this object
     */
    fun toJSONRepresentation(): Map<String, Any>? {
        // Construct JSON
        val childrenJSON = this.childPresence.toJSONRepresentation()
        // Without child presence JSON the whole weekday is dropped by returning null.
        if (childrenJSON != null) {
            // LinkedHashMap keeps keys in insertion order when serialized.
            val json: MutableMap<String, Any> = LinkedHashMap()
            // The weekday is sent as a string, not a number.
            json["weekday"] = this.weekday.toString()
            json["childPresence"] = childrenJSON
            // The message key is omitted entirely when there is no message.
            if (this.message != null) {
                json["message"] = this.message!!
            }
            return json
        }
        return null
    }
}
