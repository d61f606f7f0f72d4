/*
 * Builds a dialog card with a title on top, a scrolling fields area that takes all remaining
 * height, and an action row at the bottom. When a multiline input is passed, a layout listener on
 * the scroll area resizes that input each time the scroll viewport height changes, such as when
 * the keyboard opens or closes. resolveDialogInputHeight keeps the new height between a minimum
 * and the preferred height, and the scroll view then keeps the focused input visible.
 * InputDialogViewport receives the dialog, the card, the scroll view and a callback that puts the
 * input back at its preferred height.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

fun Dialog.createKeyboardAwareDialogContent(
    title: View,
    actions: View,
    padding: Int,
    actionGap: Int,
    multiline: EditText? = null,
    preferredInputHeight: Int = 0,
    fields: LinearLayout.() -> Unit
): LinearLayout {
    val fieldsContainer = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    // The caller fills the container before it goes into the scroll view, so any layout params the
    // caller sets on the fields are already in place.
    fields(fieldsContainer)

    val scrollView = FocusedInputAwareScrollView(context, 8).apply {
        setPadding(0, 0, 0, 0)
        isFillViewport = false
        addView(
            fieldsContainer,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
        multiline?.let { inputField ->
            addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
                val viewport = bottom - top
                val oldViewport = oldBottom - oldTop
                // Zero-height passes and passes where the viewport kept its height are ignored, so
                // the relayout caused by resizing the input does not run the resize again.
                if (bottom > top && viewport != oldViewport) {
                    // The floor is the larger of context.dp(48) and one text line plus the input's
                    // compound top and bottom padding, so the box never shrinks below one visible
                    // line.
                    val minimumHeight = maxOf(
                        context.dp(48),
                        inputField.lineHeight +
                            inputField.compoundPaddingTop +
                            inputField.compoundPaddingBottom
                    )
                    val targetHeight = resolveDialogInputHeight(
                        preferred = preferredInputHeight,
                        viewport = viewport,
                        clearance = context.dp(12),
                        minimum = minimumHeight
                    )
                    val currentParams = inputField.layoutParams
                    // The layout params are reassigned only on a real change, because each
                    // reassignment requests another layout.
                    if (currentParams.height != targetHeight) {
                        currentParams.height = targetHeight
                        inputField.layoutParams = currentParams
                        ensureFocusedInputVisible()
                    }
                }
            }
        }
    }

    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
        background = DialogVisualStyle.createCardBackground(context)
        addView(title, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        // A height of 0 with weight 1 makes the scroll area take exactly what the title, the
        // actions and the padding leave over.
        addView(scrollView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        addView(actions, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = actionGap
        })
        val restorePreferredInputHeight = {
            if (multiline != null && multiline.layoutParams.height != preferredInputHeight) {
                val currentParams = multiline.layoutParams
                currentParams.height = preferredInputHeight
                multiline.layoutParams = currentParams
            }
        }

        InputDialogViewport(this@createKeyboardAwareDialogContent, this, scrollView, restorePreferredInputHeight)
    }
}

fun resolveDialogInputHeight(
    preferred: Int,
    viewport: Int,
    clearance: Int,
    minimum: Int
): Int {
    // For example, with preferred 600, viewport 400, clearance 30 and minimum 120, the result is
    // min(600, max(120, 370)) = 370. With viewport 100 it is min(600, max(120, 70)) = 120. A
    // preferred value below the minimum always wins.
    return minOf(
        preferred,
        maxOf(minimum, viewport - clearance)
    )
}
