/*
 * Reapplies the shared system navigation bar style to the window whenever it is toggled.
 */
package com.zendalia.deviceinfo.ui

import android.view.Window

internal class AuthDetailNavigationBarStyle(private val window: Window) {
    fun setActive(visible: Boolean) {
        window.applySystemNavigationBarStyle()
    }
}
