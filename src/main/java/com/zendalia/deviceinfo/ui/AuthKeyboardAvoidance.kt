/*
 * Keeps a focused AuthFlatInput above the bottom edge of a scroll view. Gaining focus posts a
 * scroll right away and again after a delay, losing focus cancels any pending scrolls, and any
 * height change of the scroll view while the input is focused triggers one more scroll.
 */
package com.zendalia.deviceinfo.ui

import android.widget.ScrollView

internal fun ScrollView.keepFocusedInputVisible(input: AuthFlatInput) {
    val ensureInputVisible =
        Runnable {
            if (input.inputView.hasFocus()) {
                smoothScrollTo(
                    0,
                    resolveFocusedInputScrollY(
                        inputBottom = input.bottom,
                        viewportHeight = height,
                        bottomClearance = dp(FOCUSED_INPUT_BOTTOM_CLEARANCE_DP),
                    ),
                )
            }
        }
    // Replaces any focus listener already set on the input. A single shared Runnable lets
    // removeCallbacks cancel both posted scrolls.
    input.inputView.setOnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            // Scroll again once the keyboard resize has settled.
            post(ensureInputVisible)
            postDelayed(ensureInputVisible, KEYBOARD_RESIZE_SETTLE_DELAY_MS)
        } else {
            removeCallbacks(ensureInputVisible)
        }
    }
    addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
        val heightChanged = (bottom - top) != (oldBottom - oldTop)
        if (heightChanged && input.inputView.hasFocus()) {
            post(ensureInputVisible)
        }
    }
}

internal fun resolveFocusedInputScrollY(
    inputBottom: Int,
    viewportHeight: Int,
    bottomClearance: Int,
): Int = (inputBottom + bottomClearance - viewportHeight).coerceAtLeast(0)

private const val FOCUSED_INPUT_BOTTOM_CLEARANCE_DP = 24

private const val KEYBOARD_RESIZE_SETTLE_DELAY_MS = 450L
