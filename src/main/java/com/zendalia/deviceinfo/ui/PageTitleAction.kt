/*
 * Holds one title-bar action: its icon, tint, label and click handlers.
 */
package com.zendalia.deviceinfo.ui

import android.view.View

data class PageTitleAction(
    val iconRes: Int,
    val tintColorRes: Int,
    val label: String,
    val onClick: () -> Unit,
    val showIcon: Boolean = true,
    val onClickWithAnchor: ((View) -> Unit)? = null
) {
    internal fun performClick(anchor: View) {
        // Calls onClick only when there is no anchor-aware handler.
        onClickWithAnchor?.invoke(anchor) ?: onClick()
    }
}
