/*
 * Bundles the per-edge window inset sizes, in pixels, that the layout updates consume.
 */
package com.zendalia.deviceinfo.ui

internal data class SystemSafeArea(
    val left: Int,
    val top: Int,
    val right: Int,
    val navigationBottom: Int,
    val bottomBackgroundHeight: Int,
    val inputMethodBottom: Int
)
