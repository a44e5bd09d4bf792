/*
 * Shows a switch row that marks the child absent and forwards the user's toggles to the adapter
 * callback. bindView sets the switch from the presence type without reporting that change.
 */
package com.sybevex.android.ui.schedule.day

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class AbsenceHolder(
    private val v: View,
    private val adapterCallback: ScheduleDayRecyclerAdapterCallback): RecyclerView.ViewHolder(v),
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only changes from the absence switch are forwarded; a null button or any other id is
        // ignored.
        when ( buttonView?.id) {
            R.id.absenceSwitch -> {
                adapterCallback.didToggleAbsence(isChecked)
            }
        }
    }

    fun bindView(childPresenceType: String?) {

        // The listener is detached first so that setting isChecked below does not call
        // didToggleAbsence as if the user had tapped.
        v.findViewById<Switch>(R.id.absenceSwitch).setOnCheckedChangeListener(null)

        // Only "absent" checks the switch; "scheduled", null and any other value leave it
        // unchecked.
        when ( childPresenceType ) {
            "absent" -> {
                v.findViewById<Switch>(R.id.absenceSwitch).isChecked = true
            }
            "scheduled" -> {
                v.findViewById<Switch>(R.id.absenceSwitch).isChecked = false
            }
            else -> {
                v.findViewById<Switch>(R.id.absenceSwitch).isChecked = false
            }
        }

        // The listener is reattached so that later user taps reach onCheckedChanged.
        v.findViewById<Switch>(R.id.absenceSwitch).setOnCheckedChangeListener(this)

    }

}
