/*
 * Builds a row, hidden at first, made of a divider and a checkbox that asks to make the chosen
 * store payment method this customer's default. The caller shows it and enables the box through
 * bind, listens through onCheckedChanged, and reads the outcome from action. Only the checkbox is
 * exposed to accessibility; tapping the labels toggles it while it is enabled.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R

internal class PurchaseStorePaymentDefaultCheck(context: Context) : LinearLayout(context) {
    private val check = CheckBox(context).apply {
        tag = "purchase.store.rememberMethod"
        contentDescription = "设为此客户的默认付款方式，下次选择店铺付款时直接使用当前选择"
        // Starts ticked, so saving the choice as default happens unless the user unticks it.
        isChecked = true
    }

    init {
        orientation = VERTICAL
        visibility = GONE
        addView(
            View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1))
        )
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(context, 52)
            addView(check, LinearLayout.LayoutParams(dp(context, 38), dp(context, 48)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Hides both labels from screen readers, so the text is read only once, from the
                // checkbox description.
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                addView(TextView(context).apply {
                    text = "设为此客户的默认付款方式"
                    textSize = 14f
                    setTextColor(context.getColor(R.color.primary_text))
                })
                addView(TextView(context).apply {
                    text = "下次选择店铺付款时直接使用当前选择"
                    textSize = 12f
                    setTextColor(context.getColor(R.color.secondary_text))
                })
                setOnClickListener { if (check.isEnabled) check.toggle() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    var checked: Boolean
        get() = check.isChecked
        set(value) { check.isChecked = value }

    /**
     * Replaces any earlier listener, and the action runs for every change, including ones made
     * through checked or reset.
     */
    fun onCheckedChanged(action: () -> Unit) {
        check.setOnCheckedChangeListener { _, _ -> action() }
    }

    fun reset() { checked = true }

    fun bind(visible: Boolean, enabled: Boolean) {
        this.visibility = if (visible) VISIBLE else GONE
        check.isEnabled = enabled
    }

    /**
     * Usage of a default wins outright; otherwise a visible, ticked row gives SAVE, while a hidden
     * row gives null even though reset leaves it ticked.
     */
    fun action(usingDefault: Boolean): String? = when {
        usingDefault -> "USE"
        visibility == VISIBLE && checked -> "SAVE"
        else -> null
    }
}
