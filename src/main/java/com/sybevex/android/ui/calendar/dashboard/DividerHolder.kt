/*
 * Holds the view of a divider row, which binds no data.
 */
package com.sybevex.android.ui.calendar.dashboard

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DividerHolder(view: View) : RecyclerView.ViewHolder(view)
