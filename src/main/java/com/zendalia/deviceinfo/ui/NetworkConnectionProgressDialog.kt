/*
 * Builds a small centered card with an indeterminate spinner above one bold message line, and
 * shows it in a transparent, undimmed dialog window. The init block styles the shared message
 * view, then sets the card as content. Both show overloads rewrite that view's text. Only a call
 * made while the dialog is hidden opens the window and fixes its width.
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
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

// 网络连接进行中显示的轻量状态弹窗，不可取消且不压暗背景。
class NetworkConnectionProgressDialog(
    context: Context
) : Dialog(context) {
    /**
     * Kept as a field so show(messageRes) can change the text after the layout is built.
     */
    private val messageView = TextView(context)

    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        messageView.text = context.getString(R.string.network_connection_in_progress)
        messageView.textSize = 14f
        messageView.setTypeface(messageView.typeface, Typeface.BOLD)
        messageView.gravity = Gravity.CENTER
        messageView.setTextColor(context.getColor(R.color.primary_text))

        setContentView(createContent(context))

        // The transparent window background lets the card's own rounded surface show. A zero
        // windowAnimations value turns off the open and close animation style.
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                dimAmount = 0f
                windowAnimations = 0
            }
            setGravity(Gravity.CENTER)
        }
    }

    /**
     * The no-argument show falls back to the default in-progress message.
     */
    override fun show() {
        show(R.string.network_connection_in_progress)
    }

    fun show(@StringRes messageRes: Int) {
        messageView.setText(messageRes)
        // A call made while the dialog is visible only swaps the text, so repeated calls never
        // open a second window.
        if (!isShowing) {
            super.show()
            // Width is fixed at DIALOG_WIDTH_DP converted to pixels, and height wraps the card.
            window?.setLayout(
                context.dp(DIALOG_WIDTH_DP),
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun createContent(context: Context): LinearLayout {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(
                dp(24),
                dp(22),
                dp(24),
                dp(22)
            )
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                16,
                R.color.delivery_card_border
            )
        }
        // The spinner is a fixed 38 dp square tinted with the accent color, placed above the
        // message.
        content.addView(
            ProgressBar(context).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
            },
            LinearLayout.LayoutParams(content.dp(38), content.dp(38))
        )
        content.addView(
            messageView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // This margin is the only spacing between the spinner and the text.
                topMargin = content.dp(14)
            }
        )
        return content
    }

    private companion object {
        const val DIALOG_WIDTH_DP = 240
    }
}
