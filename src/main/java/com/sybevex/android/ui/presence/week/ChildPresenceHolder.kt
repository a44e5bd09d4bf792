/*
 * Shows one child's presence cell in the week view: a status colour in a square image plus
 * check-in and check-out times. Every bind clears both time fields first, then sets the colour
 * and, for present cells only, the times.
 */
package com.sybevex.android.ui.presence.week

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R
import com.sybevex.android.extra.view.SquaredImageView

class ChildPresenceHolder(v: View) : RecyclerView.ViewHolder(v) {

    private val view: View = v

    fun bindChildPresence(presence: String, startTime: String?, endTime: String?) {

        // Clearing first matters because holders are recycled; without it an absent cell could
        // still show the times of a present cell bound earlier.
        run {
            val textView: TextView = this.view.findViewById(R.id.checkinTextView)
            textView.text = null
        }

        run {
            val textView: TextView = this.view.findViewById(R.id.checkoutTextView)
            textView.text = null
        }

        // The match is exact and case-sensitive. "present" gets the accent colour and the times,
        // and a null time leaves that field empty. "absent" gets accentTransparent, and any other
        // string, empty included, gets light_grey. Each branch sets the background, so no recycled
        // colour survives.
        when(presence) {
            "present" -> {
                run {
                    val imageView: SquaredImageView = this.view.findViewById(R.id.statusImageView)
                    imageView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.accent))
                }

                run {
                    val textView: TextView = this.view.findViewById(R.id.checkinTextView)
                    textView.text = startTime
                }

                run {
                    val textView: TextView = this.view.findViewById(R.id.checkoutTextView)
                    textView.text = endTime
                }
            }
            "absent" -> {
                run {
                    val imageView: SquaredImageView = this.view.findViewById(R.id.statusImageView)
                    imageView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.accentTransparent))
                }
            }
            else -> {
                run {
                    val imageView: SquaredImageView = this.view.findViewById(R.id.statusImageView)
                    imageView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.light_grey))
                }
            }
        }

    }
}
