package com.sybevex.android.ui.presence.child

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * The ReportAbsentHolder class describes the Report Absent cell in the recycler adapter.
 * Implements the onClickListener interface so when the cell is pressed the didSelectReportAbsent method
 * of the adapter callback is called.
 */
class ReportAbsentHolder(v: View, private val adapterCallback: PresenceChildRecyclerAdapterCallback) : RecyclerView.ViewHolder(v), View.OnClickListener{

    // The UIView of this class.
    private val view = v

    // On Create, set the onClickListener of the View to the instance of this class.
    init {
        // Registered once per holder. Recycling the holder keeps the same listener.
        v.setOnClickListener(this)
    }

    // On Click calls the didSelectReportAbsent function of the adapter callback.
    override fun onClick(v: View?) {
        // Always reports the click. This holder binds no data, so there is nothing to check first.
        this.adapterCallback.didSelectReportAbsent()
    }

}
