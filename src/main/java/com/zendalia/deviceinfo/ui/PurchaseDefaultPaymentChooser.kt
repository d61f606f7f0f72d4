/*
 * Shows a dialog for picking a default payment method from labelled options and hands the chosen
 * method to a callback. With an empty option list it shows a confirm-only tip instead, and no
 * choice is ever reported. The class keeps at most one dialog in `dialog`: show() first closes any
 * earlier one, and dismiss() closes it and clears the reference, so the two can be called in any
 * order.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class PurchaseDefaultPaymentChooser(private val context: Context) {
    private var dialog: Dialog? = null

    fun show(
        options: List<Pair<PurchaseCustomerPaymentMethod, String>>,
        onSelected: (PurchaseCustomerPaymentMethod) -> Unit
    ) {
        // Closes a dialog left from an earlier call, so only the newest one is tracked and none
        // stays orphaned on screen.
        dismiss()
        // The tip dialog is stored in `dialog` like the chooser, so a later dismiss() closes it
        // too; onSelected is not invoked on this path.
        if (options.isEmpty()) {
            val messageDialog = ActionMessageDialog(context)
            messageDialog.showMessage(
                ActionMessageDialogConfig(
                    type = MessageType.TIP,
                    message = messageDialog.context.getString(R.string.purchase_default_payment_no_alternative),
                    buttonSet = DialogButtonSet.CONFIRM
                )
            )
            dialog = messageDialog
            return
        }
        val appDialog = Dialog(context)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(22), context.dp(20), context.dp(22), context.dp(18))
            background = DialogVisualStyle.createCardBackground(context)
        }
        content.addView(TextView(context).apply {
            setText(R.string.purchase_default_payment_choose)
            textSize = 19f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }, LinearLayout.LayoutParams(-1, -2))
        // One full-width tappable row per option, in list order, each 12dp below the previous
        // view; duplicate labels produce duplicate rows.
        options.forEach { (method, label) ->
            content.addView(TextView(context).apply {
                text = label
                textSize = 16f
                gravity = Gravity.CENTER
                minimumHeight = context.dp(48)
                setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
                setTextColor(context.getColor(R.color.accent))
                background = BusinessVisualStyle.createClickableSurface(
                    context,
                    R.color.message_info_background,
                    8
                )
                isClickable = true
                isFocusable = true
                // The dialog is dismissed before the callback runs, so the handler works with the
                // chooser already closed; `dialog` still references it until dismiss() or the next
                // show().
                setOnClickListener {
                    appDialog.dismiss()
                    onSelected(method)
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = content.context.dp(12) })
        }
        content.addView(
            DialogVisualStyle.createSingleActionButton(content.context, R.string.action_cancel) {
                appDialog.dismiss()
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = content.context.dp(16) }
        )
        appDialog.configureApplicationDialog(content)
        dialog = appDialog
        appDialog.showAtApplicationWidth()
    }

    /**
     * Safe to call repeatedly or before any show(), because the reference is null-checked and then
     * cleared.
     */
    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
