package com.sybevex.android.ui.groupPicker

import com.sybevex.android.extra.model.Hashtag

/**
 * Holders report taps here; the implementer handles toggling, admin checks and posting.
 */
interface TargetRecyclerAdapterCallback {
    fun didSelectTarget(group: Hashtag)
    fun didSelectDraft(group: Hashtag)
}
