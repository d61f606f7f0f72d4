/*
 * Shows a full-screen dialog with a bottom panel that asks whether to continue analysis, using a
 * message and a primary button label supplied by the caller. Tapping the translucent root
 * dismisses the sheet, while the clickable panel absorbs its own taps. The cancel button only
 * dismisses, and the confirm button dismisses and then runs onAction at most once. Callers use
 * open() rather than show() so the window is stretched to fill the screen.
 */
package com.zendalia.deviceinfo

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zendalia.deviceinfo.ui.BusinessVisualStyle
import com.zendalia.deviceinfo.ui.configureBottomSheetSafeArea
import com.zendalia.deviceinfo.ui.dp

@Suppress("LongParameterList")
class RecoveryFeeSheet(
    context: Context,
    private val message: String,
    private val primary: String,
    private val onAction: () -> Unit,
) : Dialog(context) {
    /**
     * Any tap outside the panel reaches this listener and closes the sheet.
     */
    private val root = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        setOnClickListener { dismiss() }
    }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(22), context.dp(22), context.dp(22), context.dp(18))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            22,
        )
        // Marking the panel clickable makes it consume its own taps, so they never fall through to
        // the root's dismiss listener.
        isClickable = true
    }
    /**
     * Latch that stops onAction from firing twice if confirm is tapped again before the dialog has
     * gone.
     */
    private var chosen = false

    init {
        root.addView(
            ScrollView(context).also { it.addView(panel) },
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ),
        )
        // Must run before setContentView, because a Dialog rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        panel.addView(TextView(context).apply {
            text = "继续智能分析"
            textSize = 21f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.rgb(23, 52, 83))
        })
        panel.addView(TextView(context).apply {
            text = message
            textSize = 15f
            setTextColor(Color.rgb(77, 96, 118))
            setLineSpacing(context.dp(5).toFloat(), 1f)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dp(16)
            bottomMargin = context.dp(18)
        })
        val buttons = LinearLayout(context)
        buttons.addView(Button(context).apply {
            text = "暂不分析"
            isAllCaps = false
            textSize = 15f
            setTextColor(Color.rgb(77, 96, 118))
            backgroundTintList = ColorStateList.valueOf(Color.rgb(238, 242, 247))
            tag = "recovery-fee-cancel"
            setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(Button(context).apply {
            text = primary
            isAllCaps = false
            textSize = 15f
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(Color.rgb(22, 119, 255))
            tag = "recovery-fee-confirm"
            setOnClickListener {
                if (!chosen) {
                    chosen = true
                    // The sheet is dismissed before the callback runs, so the action starts with
                    // the dialog already closing.
                    dismiss()
                    onAction()
                }
            }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        panel.addView(buttons)
        window?.apply {
            // A transparent window background with no dimming lets the root's own tinted
            // background act as the only scrim.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(root, panel, context.dp(18))
        }
    }

    fun open() {
        show()
        // The layout is set after show() so that the window fills the screen and the root's tint
        // covers everything behind the panel.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
    }
}
