package com.sybevex.android.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A spinner over the screen while a request runs. It cannot be cancelled; the caller dismisses it.
 */
class BusyDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ProgressBar(inflater.context)
    }

    companion object {
        private const val TAG = "BusyDialogFragment"

        /**
         * Shows a new busy dialog and returns it.
         */
        fun show(fragmentManager: FragmentManager): BusyDialogFragment {
            val dialog = BusyDialogFragment()
            dialog.isCancelable = false
            dialog.show(fragmentManager, TAG)
            return dialog
        }
    }
}
