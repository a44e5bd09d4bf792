/*
 * Holder for rows inflated from the divider_section layout; it binds nothing.
 */
package com.sybevex.android.ui.calendar.event.edit

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DividerSectionHolder(view: View) : RecyclerView.ViewHolder(view)
