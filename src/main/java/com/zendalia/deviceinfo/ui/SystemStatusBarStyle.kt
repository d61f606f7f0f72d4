/*
 * Sets the status bar background colour and icon shade for an activity. applyStatusBarStyle paints
 * the bar itself only below API 35, then always hands the icon shade to setStatusBarDarkIcons.
 * That function uses the insets controller from API 30 onward and the older system UI visibility
 * flags before that.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager

@Suppress("DEPRECATION")
fun Activity.applyStatusBarStyle(backgroundColor: Int, darkIcons: Boolean) {
    // From API 35 on, backgroundColor is ignored and only the icon shade changes.
    if (Build.VERSION.SDK_INT < 35) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = backgroundColor
    }
    setStatusBarDarkIcons(darkIcons)
}

@Suppress("DEPRECATION")
fun Activity.setStatusBarDarkIcons(enabled: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Touching the decor view makes sure the insets controller is available.
        window.decorView
        window.insetsController?.setSystemBarsAppearance(
            if (enabled) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    } else {
        val flags = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = if (enabled) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Clears only the light-status-bar bit and leaves every other visibility flag as it
            // was.
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
