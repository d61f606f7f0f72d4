/*
 * Builds the tappable row in customer details that copies the customer id. create assembles an
 * icon and a label inside one clickable LinearLayout. A tap runs copyCustomerId, then switches the
 * label and the spoken description to the copied state. The caller supplies onFlashMessage to show
 * the confirmation.
 */
package com.zendalia.deviceinfo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * 客户详情中复制客户 ID 的入口。
 */
class CustomerProfileIdCopy(
    private val context: Context,
    private val customerId: String,
    private val onFlashMessage: (Int, MessageType) -> Unit,
) {
    /**
     * 创建点击即复制客户 ID 的入口视图。
     */
    fun create(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(dp(context, 8), 0, dp(context, 8), 0)
        background = null
        elevation = 0f
        stateListAnimator = null
        isClickable = true
        isFocusable = true
        // The row, not its children, is the accessibility target, so its description carries the
        // id.
        contentDescription = context.getString(R.string.customer_edit_id_copy_accessibility, customerId)

        val label = TextView(context).apply {
            setText(R.string.customer_edit_id_copy)
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.accent))
        }
        // Each tap copies the id again; nothing in this class restores the original label
        // afterwards.
        val action = { copyCustomerId().also {
            label.setText(R.string.customer_edit_id_copy_completed)
            contentDescription = context.getString(R.string.customer_edit_id_copied)
        } }
        setOnClickListener { action() }
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_payment_copy)
                setColorFilter(context.getColor(R.color.accent))
                // 语义复制按钮本身承担朗读职责；装饰图形不得制造第二个读屏焦点。
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(context, 18), dp(context, 18)).apply {
                marginEnd = dp(context, 5)
            },
        )
        addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // These params set a fixed 42dp height and wrap-content width; they are used when the row
        // is added to a parent without params of its own.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 42))
    }

    /**
     * 把客户 ID 写入剪贴板并提示已复制。
     */
    private fun copyCustomerId() {
        // The clip label comes from a string resource and the clip text is the raw customerId; the
        // TIP message is sent only after setPrimaryClip returns.
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
            ClipData.newPlainText(
                context.getString(R.string.customer_edit_id_label),
                customerId,
            ),
        )
        onFlashMessage(R.string.customer_edit_id_copied, MessageType.TIP)
    }
}
