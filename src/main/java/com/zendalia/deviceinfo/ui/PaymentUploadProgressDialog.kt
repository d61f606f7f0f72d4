/*
 * Shows a modal spinner with an uploading message on a rounded card, over a lightly dimmed screen.
 * The constructor fixes the window style and content, and show sets the width when the dialog
 * first becomes visible. Back presses and outside touches do nothing, so the owner must dismiss
 * the dialog itself.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class PaymentUploadProgressDialog(context: Context) : Dialog(context) {
    init {
        // Both calls are needed: setCancelable(false) blocks Back, and
        // setCanceledOnTouchOutside(false) blocks taps outside the card.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        setContentView(createContent(context))
        window?.apply {
            // A transparent window background leaves only the rounded card from createContent
            // visible, with no default dialog frame around it.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Assigning attributes back makes the window apply the new dim amount.
            attributes = attributes.apply {
                dimAmount = BACKGROUND_DIM_AMOUNT
            }
            setGravity(Gravity.CENTER)
        }
    }

    override fun show() {
        // The guard makes repeat calls harmless, because a dialog already showing is neither shown
        // again nor resized. The width is set after super.show(), once the window is attached.
        if (!isShowing) {
            super.show()
            window?.setLayout(
                context.dp(DIALOG_WIDTH_DP),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun createContent(context: Context): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(22), dp(24), dp(22))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                16,
                R.color.delivery_card_border
            )
            addView(
                ProgressBar(context).apply {
                    isIndeterminate = true
                    indeterminateTintList =
                        ColorStateList.valueOf(context.getColor(R.color.accent))
                },
                LinearLayout.LayoutParams(dp(38), dp(38))
            )
            addView(
                TextView(context).apply {
                    setText(R.string.payment_management_uploading)
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(R.color.primary_text))
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(14)
                }
            )
        }
    }

    private companion object {
        const val DIALOG_WIDTH_DP = 280
        const val BACKGROUND_DIM_AMOUNT = 0.22f
    }
}
