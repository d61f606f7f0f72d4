/*
 * The app's plain centred dialog: configureApplicationDialog gives a dialog no title bar, the
 * caller's view (which draws its own card) as its whole content and a transparent window around
 * it; showAtApplicationWidth shows it at the width the app's dialogs use, its height wrapping the
 * content.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

/** Share of the screen width an app dialog takes. */
private const val APPLICATION_DIALOG_WIDTH_RATIO = 0.86f

/**
 * Must run before the dialog is first shown, because the title feature can only be dropped before
 * content is set. A full-screen dialog is laid out against the whole screen, system bars included,
 * so a tall preview gets all the height there is.
 */
internal fun Dialog.configureApplicationDialog(content: View, fullScreen: Boolean = false) {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(content)
    window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (fullScreen) addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
    }
}

/** The width is set after show, once the window is attached. */
internal fun Dialog.showAtApplicationWidth() {
    show()
    window?.setLayout(
        (context.resources.displayMetrics.widthPixels * APPLICATION_DIALOG_WIDTH_RATIO).toInt(),
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
}
