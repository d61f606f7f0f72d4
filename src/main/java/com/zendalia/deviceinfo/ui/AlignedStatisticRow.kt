/*
 * Builds a horizontal row of equal-width statistic cells separated by thin dividers.
 * createAlignedStatisticRow checks the field count first. It then adds a divider before every cell
 * after the first, and each cell with weight 1 and the style's row height. Each cell stacks a
 * centred label above a bold value. A field with onClick makes its whole cell clickable and
 * underlines the value.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R

/**
 * 创建页面中按相同分隔线对齐的多个统计字段。
 */
fun createAlignedStatisticRow(
    context: Context,
    fields: List<AlignedStatisticField>,
    style: AlignedStatisticRowStyle
): LinearLayout {
    // Fewer than two fields throws IllegalArgumentException before any view is built.
    require(fields.size >= 2) { "纵向统计行至少需要两个字段" }
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        fields.forEachIndexed { index, field ->
            if (index > 0) {
                addView(createAlignedStatisticDivider(context, style))
            }
            // Width 0 with weight 1 splits the width left after the dividers evenly; for example,
            // 302px with three cells and two 1px dividers gives each cell 100px.
            addView(
                createAlignedStatisticCell(context, field, style),
                LinearLayout.LayoutParams(0, context.dp(style.rowHeightDp), 1f)
            )
        }
    }
}

/**
 * 创建单个统计单元，确保左右点击区域与视觉分隔线使用同一个单元尺寸。
 */
private fun createAlignedStatisticCell(
    context: Context,
    field: AlignedStatisticField,
    style: AlignedStatisticRowStyle
): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(
            TextView(context).apply {
                setText(field.labelRes)
                setTextSize(style.labelTextSizeSp.toFloat())
                maxLines = 1
                gravity = Gravity.CENTER
                setTextColor(context.getColor(field.labelColorRes))
                // Only when a minimum is given does the label auto-size. It shrinks in 1sp steps
                // from the style size down to that minimum to fit on its single line.
                field.minimumLabelSizeSp?.let { minimumSizeSp ->
                    setAutoSizeTextTypeUniformWithConfiguration(
                        minimumSizeSp,
                        style.labelTextSizeSp.toInt(),
                        1,
                        TypedValue.COMPLEX_UNIT_SP
                    )
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        addView(
            TextView(context).apply {
                text = field.value
                setTextSize(style.valueTextSizeSp.toFloat())
                maxLines = 1
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(field.valueColorRes))
                // The underline marks the value as clickable, and it is set both through
                // paintFlags and on the paint itself.
                if (field.onClick != null) {
                    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    paint.isUnderlineText = true
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).withTopMargin(context.dp(style.valueTopMarginDp))
        )
        // The listener sits on the cell rather than on the value text, so the whole cell area,
        // label included, responds to taps; only clickable cells get a content description.
        field.onClick?.let { onClick ->
            isClickable = true
            isFocusable = true
            contentDescription = field.clickContentDescription
            setOnClickListener { onClick() }
        }
    }
}

/**
 * 创建统计单元之间保持一致范围的视觉分隔线。
 */
private fun createAlignedStatisticDivider(
    context: Context,
    style: AlignedStatisticRowStyle
): View {
    return View(context).apply {
        // The divider is 1dp wide with a height taken from the style, and the row's
        // CENTER_VERTICAL gravity centres it against the cells.
        setBackgroundColor(context.getColor(R.color.page_section_divider))
        layoutParams = LinearLayout.LayoutParams(
            context.dp(1),
            context.dp(style.dividerHeightDp)
        )
    }
}
