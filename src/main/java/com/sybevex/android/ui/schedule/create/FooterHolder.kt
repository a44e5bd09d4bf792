/*
 * Holds the footer row, which binds no data and shows its layout as inflated.
 */
package com.sybevex.android.ui.schedule.create

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class FooterHolder(v: View): RecyclerView.ViewHolder(v)
