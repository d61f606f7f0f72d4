/*
 * Shows an error on an input and focuses it.
 */
package com.zendalia.deviceinfo.ui

import android.graphics.Rect
import android.widget.EditText

internal fun showPurchaseInputWarning(
    input: EditText,
    message: String,
    prepareInput: () -> Unit,
    updateLayout: () -> Unit,
) {
    input.error = message
    prepareInput()
    input.requestFocus()
    // Deferred until the pending layout runs. The check skips the scroll if the view was detached
    // or the error changed meanwhile.
    input.post {
        if (input.isAttachedToWindow && input.error?.toString() == message) {
            // 提示仍在时重新布局，并把输入框滚动到可见区域。
            updateLayout()
            input.requestRectangleOnScreen(
                Rect(0, 0, input.width, input.height),
                false,
            )
        }
    }
}
