/*
 * Data for one floating button at the foot of a detail page: its text, click handler, style and
 * whether it can be pressed. A primary button is filled with the accent colour, a secondary one
 * (back, cancel) is a quiet outline, and any other is an accent outline.
 */
package com.zendalia.deviceinfo.ui

data class DetailPageBottomAction(
    val text: String,
    val onClick: () -> Unit,
    val primary: Boolean = false,
    val secondary: Boolean = false,
    val enabled: Boolean = true,
)
