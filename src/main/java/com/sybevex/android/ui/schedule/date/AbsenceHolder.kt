/*
 * Binds the absence switch row of the schedule day list and reports user toggles to the shared
 * adapter callback. bindView detaches the listener, sets the switch from the presence type and
 * then reattaches it. Because of that order, setting isChecked while binding or recycling never
 * reaches didToggleAbsence; only later user changes do.
 */
package com.sybevex.android.ui.schedule.date

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class AbsenceHolder(
    v: View,
    // Adapter callback
    private val adapterCallback: ScheduleDateRecyclerAdapterCallback
) : RecyclerView.ViewHolder(v), CompoundButton.OnCheckedChangeListener {

    // View
    private val view = v

    /* Listener overrides ----------------------------------------------------------------------- */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only changes from absenceSwitch are forwarded; a null buttonView fails this check and is
        // ignored.
        if (buttonView?.id == R.id.absenceSwitch) {
            adapterCallback.didToggleAbsence(isChecked)
        }
    }

    /* Bind view -------------------------------------------------------------------------------- */
    fun bindView(childPresenceType: String?) {

        // Clear listener
        view.findViewById<Switch>(R.id.absenceSwitch).setOnCheckedChangeListener(null)

        // If presence type exists
        if (childPresenceType != null) {
            // Only the exact string "absent" checks the switch, while "scheduled", any other value
            // and null all leave it unchecked; for example "Absent" with a capital letter gives
            // unchecked.
            when (childPresenceType) {
                // Absent
                "absent" -> {
                    view.findViewById<Switch>(R.id.absenceSwitch).isChecked = true
                }
                // Scheduled
                "scheduled" -> {
                    view.findViewById<Switch>(R.id.absenceSwitch).isChecked = false
                }
                // Default to unchecked
                else -> {
                    view.findViewById<Switch>(R.id.absenceSwitch).isChecked = false
                }
            }
        }
        // No presence type
        else {
            view.findViewById<Switch>(R.id.absenceSwitch).isChecked = false
        }

        // Reset listener
        view.findViewById<Switch>(R.id.absenceSwitch).setOnCheckedChangeListener(this)
    }

}
