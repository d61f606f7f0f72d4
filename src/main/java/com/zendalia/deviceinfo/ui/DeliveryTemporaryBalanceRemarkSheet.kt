/*
 * Shows the remark of one temporary income or expense on the delivery closing page in a read-only
 * bottom sheet: the purpose as the title, the remark below it in a scrolling box, and a close
 * button. Tapping outside the panel closes it too. Visibility is reported to
 * onBottomSafeAreaVisibilityChanged on show and on dismiss.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R

/** 临时收支备注半屏，只读。 */
internal class DeliveryTemporaryBalanceRemarkSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
) : Dialog(context) {
    private val title = TextView(context).apply {
        textSize = 20f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }
    private val remark = TextView(context).apply {
        textSize = 15f
        tag = "delivery.closing.temporaryRemark"
        setTextColor(context.getColor(R.color.primary_text))
        setLineSpacing(context.dp(4).toFloat(), 1f)
        setTextIsSelectable(true)
        setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 5, R.color.delivery_card_border)
    }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(16))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 20)
        // Consumes taps so they do not reach root's dismiss listener behind the panel.
        isClickable = true
        addView(title)
        addView(
            ScrollView(context).apply { addView(remark) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = context.dp(12) },
        )
        addView(
            DialogVisualStyle.createActionButton(context, R.string.action_close, R.color.accent, true) { dismiss() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(46))
                .apply { topMargin = context.dp(14) },
        )
    }
    private val root = FrameLayout(context).apply {
        addView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        ))
        setOnClickListener { dismiss() }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            configureBottomSheetSafeArea(root, panel, context.dp(16))
        }
        setOnDismissListener { onBottomSafeAreaVisibilityChanged(false) }
    }

    fun showRemark(purpose: String, text: String) {
        title.text = purpose
        remark.text = text
        show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            applyBottomSheetStatusBarStyle()
        }
        root.requestApplyInsets()
    }
}
