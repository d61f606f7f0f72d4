/*
 * Reports the padding an auth page needs to avoid the system bars, the display cutout and, on
 * newer releases, the soft keyboard. A single listener delivers these values and, when asked, also
 * forwards top and bottom values for detail pages.
 */
package com.zendalia.deviceinfo.ui

import android.os.Build
import android.view.View
import android.view.WindowInsets

internal fun View.observeAuthSafeInsets(
    onDetailInsets: ((Int, Int) -> Unit)? = null,
    update: (left: Int, top: Int, right: Int, bottom: Int) -> Unit
) {
    setOnApplyWindowInsetsListener { _, insets ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val systemInsets = insets.getInsets(WindowInsets.Type.systemBars())
            val displayCutoutInsets = insets.getInsets(WindowInsets.Type.displayCutout())
            val imeInsets = insets.getInsets(WindowInsets.Type.ime())
            // Each side takes the larger of two insets, and the bottom uses the keyboard instead
            // of the cutout, so an open keyboard lifts the content.
            update(
                maxOf(systemInsets.left, displayCutoutInsets.left),
                maxOf(systemInsets.top, displayCutoutInsets.top),
                maxOf(systemInsets.right, displayCutoutInsets.right),
                maxOf(systemInsets.bottom, imeInsets.bottom)
            )
            onDetailInsets?.invoke(
                maxOf(systemInsets.top, displayCutoutInsets.top),
                resolveDetailPageSafeBottom(insets)
            )
        } else {
            update(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom
            )
            onDetailInsets?.invoke(
                insets.systemWindowInsetTop,
                resolveDetailPageSafeBottom(insets)
            )
        }
        // Insets are returned unconsumed, so child views still receive them.
        insets
    }
    // Requests a first dispatch so the callbacks run without waiting for the next inset change.
    requestApplyInsets()
}

/** The same listener for callers that pass the view instead of using it as receiver. */
@JvmName("observeAuthSafeInsetsOf")
internal fun observeAuthSafeInsets(
    view: View,
    onDetailInsets: ((Int, Int) -> Unit)? = null,
    update: (left: Int, top: Int, right: Int, bottom: Int) -> Unit
) = view.observeAuthSafeInsets(onDetailInsets, update)
