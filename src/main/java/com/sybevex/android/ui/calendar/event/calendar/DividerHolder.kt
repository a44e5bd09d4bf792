/*
 * Holds the view of a picker divider row, which binds no data.
 */
package com.sybevex.android.ui.calendar.event.calendar

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DividerHolder(view: View) : RecyclerView.ViewHolder(view)
