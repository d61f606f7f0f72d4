/*
 * Shows a description as one ellipsized line with a small expand control beside it. The control
 * appears only when the text holds a line break or is wider than the row, and that check is
 * repeated on every measure pass. Tapping the control switches the text between one truncated line
 * and all of its lines, and it swaps the control's label and accessibility text to match.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.Layout
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/** 客户分组短说明：首行预览，超过宽度或换行时显示展开入口。 */
class CustomerDescriptionView(context: Context, value: String) : LinearLayout(context) {
    private val body = customerText(context, value, 13f).apply {
        setTextColor(context.getColor(R.color.secondary_text))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }
    /**
     * The label is the string resource up to its first space, or the whole string if it has no
     * space; the collapse label in toggle() is cut the same way.
     */
    private val toggle = customerAction(context, context.getString(R.string.customer_browse_expand).substringBefore(' ')) { toggle() }.apply {
        textSize = 13f
        includeFontPadding = false
        minHeight = dp(context, 24)
        setPadding(dp(context, 5), 0, dp(context, 2), 0)
        contentDescription = "展开分组说明"
    }
    private var expanded = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isBaselineAligned = false
        minimumHeight = dp(context, 24)
        addView(body, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Hidden at first; onMeasure decides visibility on every pass.
        toggle.visibility = GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val contentWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        // getDesiredWidth gives the unwrapped single-line width of the whole text. It is compared
        // with the row's full content width, so the control's own width is not subtracted.
        // Example: with a 300px width, no padding and text needing 320px, the control is shown.
        val needsToggle = body.text.contains('\n') || Layout.getDesiredWidth(body.text, body.paint) > contentWidth
        // When expanded, the control stays visible even if the text would now fit, so the user can
        // always collapse it again.
        toggle.visibility = if (expanded || needsToggle) VISIBLE else GONE
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun toggle() {
        expanded = !expanded
        // Int.MAX_VALUE removes the line limit, and clearing ellipsize on the next line stops the
        // expanded text from being cut off.
        body.maxLines = if (expanded) Int.MAX_VALUE else 1
        body.ellipsize = if (expanded) null else TextUtils.TruncateAt.END
        toggle.text = context.getString(if (expanded) R.string.customer_browse_collapse else R.string.customer_browse_expand).substringBefore(' ')
        toggle.contentDescription = if (expanded) "收起分组说明" else "展开分组说明"
        // 展开时按钮固定在顶部。
        gravity = if (expanded) Gravity.TOP else Gravity.CENTER_VERTICAL
    }
}
