package com.sybevex.android.common

import android.app.Activity
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import com.sybevex.android.SybevexActivity

/**
 * Hides the soft keyboard of the activity.
 */
fun Activity.hideKeyboard() {
    SybevexActivity.hideKeyboard(this)
}

/**
 * Hides the soft keyboard of the fragment's activity, if it has one.
 */
fun Fragment.hideKeyboard() {
    activity?.hideKeyboard()
}

/**
 * A click listener that ignores a second click within a second of the last one, so a double tap
 * does not run the action twice.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= 1000L) {
            lastClick = now
            onSafeClick(view)
        }
    }
}
