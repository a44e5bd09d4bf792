/*
 * Form state passed to the holders to choose linking, focus and photo edit controls.
 */
package com.sybevex.android.ui.relative

enum class RelativeMode {
    VIEW,
    EDIT,
    NEW,
}
