/*
 * Holder for rows inflated from the divider layout; nothing is bound to it.
 */
package com.sybevex.android.ui.calendar.event.edit

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DividerHolder(view: View): RecyclerView.ViewHolder(view)
