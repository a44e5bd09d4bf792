/*
 * Holds a divider row, which has no data to bind.
 */
package com.sybevex.android.ui.calendar.event.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DividerHolder(view: View) : RecyclerView.ViewHolder(view)
