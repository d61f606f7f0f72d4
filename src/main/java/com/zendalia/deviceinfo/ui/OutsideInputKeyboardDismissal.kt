/*
 * Extension helpers that install the keyboard-dismissing touch wrapper on a window or dialog, and
 * that tag views whose taps should keep the keyboard open.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.view.View
import android.view.Window
import com.zendalia.deviceinfo.R

/** Finish the gesture before another View can consume it, then move focus outside known inputs. */
fun Window.installOutsideInputKeyboardDismissal() {
    val current = callback ?: return
    // A window without a callback is left alone, and an already wrapped callback is not wrapped
    // twice.
    if (current !is OutsideInputKeyboardCallback) {
        callback = OutsideInputKeyboardCallback(this, current)
    }
}

fun Dialog.showWithOutsideInputKeyboardDismissal() {
    window?.installOutsideInputKeyboardDismissal()
    show()
}

/** Mark controls whose tap intentionally inserts text, so the keyboard stays available. */
fun View.preserveKeyboardForTextInsertion() {
    setTag(R.id.keyboard_preserve_input_focus, true)
}
