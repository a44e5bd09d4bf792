/*
 * Holds the view of a loading entry and has no binding or behaviour of its own.
 */
package com.sybevex.android.ui.schedule.childschedule

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LoadingHolder(v: View): RecyclerView.ViewHolder(v)
