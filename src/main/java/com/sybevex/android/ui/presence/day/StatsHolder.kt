/*
 * Formats the stats row as "present/total" with the present figure in bold, for a department field
 * and a school field. bindDept fills both fields. bindSchool puts a bold dash in the department
 * field and fills only the school one. Every call rebuilds both spannables, so a recycled holder
 * never keeps text from its previous row. Null counts print as "null", because Int?.toString() and
 * string templates both give that text.
 */
package com.sybevex.android.ui.presence.day

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybevex.android.R

class StatsHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun bindDept(presentDept: Int?, totalDept: Int?, presentSchool: Int?, totalSchool: Int?) {

        run {
            val textView: TextView = this.view.findViewById(R.id.departmentStatsValueTextView)
            val spannable = SpannableStringBuilder()

            run {
                val boldSpan = StyleSpan(Typeface.BOLD)
                // start is 0 because the builder is still empty, so the span covers exactly the
                // appended number.
                val start = spannable.length
                spannable.append(presentDept.toString())
                // With INCLUSIVE_EXCLUSIVE, text appended at the span's end is not bolded, so
                // "/total" stays regular; for example, 12 and 20 give "12/20" with only "12" bold.
                spannable.setSpan(boldSpan, start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            // A null totalDept produces "12/null".
            spannable.append("/${totalDept}")
            textView.text = spannable
        }

        run {
            val textView: TextView = this.view.findViewById(R.id.schoolStatsValueTextView)
            val spannable = SpannableStringBuilder()

            run {
                val boldSpan = StyleSpan(Typeface.BOLD)
                val start = spannable.length
                spannable.append(presentSchool.toString())
                spannable.setSpan(boldSpan, start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            spannable.append("/${totalSchool}")
            textView.text = spannable
        }
    }

    fun bindSchool(presentSchool: Int?, totalSchool: Int?) {

        run {
            val textView: TextView = this.view.findViewById(R.id.departmentStatsValueTextView)
            val spannable = SpannableStringBuilder()

            run {
                val boldSpan = StyleSpan(Typeface.BOLD)
                val start = spannable.length
                // The dash replaces any department figure left by an earlier bindDept on this
                // recycled holder.
                spannable.append("-")
                spannable.setSpan(boldSpan, start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            textView.text = spannable
        }

        run {
            val textView: TextView = this.view.findViewById(R.id.schoolStatsValueTextView)
            val spannable = SpannableStringBuilder()

            run {
                val boldSpan = StyleSpan(Typeface.BOLD)
                val start = spannable.length
                spannable.append(presentSchool.toString())
                spannable.setSpan(boldSpan, start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }

            spannable.append("/${totalSchool}")
            textView.text = spannable
        }
    }
}
