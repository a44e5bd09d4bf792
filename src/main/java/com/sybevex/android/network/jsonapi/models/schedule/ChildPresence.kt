/*
 * ChildPresence holds a presence type and optional times, and turns them into the map sent for an
 * update.
 */
package com.sybevex.android.network.jsonapi.models.schedule

import java.io.Serializable

class ChildPresence(
    var startTime: String?,
    var endTime: String?,
    var type: String?
) : Serializable {

    companion object {
        const val ABSENT = "absent"
        const val SCHEDULED = "scheduled"
    }

    /**
     * Returns a map only in two cases: "absent" gives only the type, and "scheduled" gives the
     * type and both times. A scheduled entry missing either time drops out of the when and reaches
     * the final null, as any other type does.
     */
    fun toJSONRepresentation(): Map<String, String>? {
        when (type) {
            ABSENT -> {
                return mapOf("type" to type!!)
            }
            SCHEDULED -> {
                if (startTime != null && endTime != null) {
                    return mapOf("type" to type!!, "startTime" to startTime!!, "endTime" to endTime!!)
                }
            }
            else -> {
                return null
            }
        }

        return null
    }
}
