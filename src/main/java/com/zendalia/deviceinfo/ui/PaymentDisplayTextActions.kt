/*
 * Replaces this layout's children with two equal-width buttons, close and copy, each 46dp tall
 * with a 12dp gap between them. Copy passes the information to the copy callback when one is
 * given; otherwise it puts the text on the system clipboard, labelled with methodName. Either way,
 * a toast confirms the copy.
 */
package com.zendalia.deviceinfo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.LinearLayout
import android.widget.Toast

import com.zendalia.deviceinfo.R

internal fun LinearLayout.bindPaymentDisplayTextActions(
    methodName: String,
    information: String,
    close: () -> Unit,
    copy: ((String) -> Unit)?,
    closeTitleRes: Int = R.string.action_close,
) {
    // Clearing first lets the same layout be bound again without the buttons stacking up.
    removeAllViews()
    val buttonHeight = (46 * resources.displayMetrics.density).toInt()
    addView(DialogVisualStyle.createActionButton(this.context, closeTitleRes, R.color.accent, false) { close() }.apply {
        tag = "payment.display.close"
    }, LinearLayout.LayoutParams(0, buttonHeight, 1f))
    val copyButton = DialogVisualStyle.createActionButton(this.context, R.string.delivery_action_copy_info, R.color.accent, true) {
        if (copy != null) {
            copy(information)
        } else {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText(methodName, information))
        }
        Toast.makeText(context, "已复制信息", Toast.LENGTH_SHORT).show()
    }.apply {
        // This text replaces the title set from the string resource.
        text = "复制信息"
        tag = "payment.display.copy"
    }
    addView(copyButton, LinearLayout.LayoutParams(0, buttonHeight, 1f).apply {
        marginStart = (12 * resources.displayMetrics.density).toInt()
    })
}
