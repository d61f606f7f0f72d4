/*
 * Builds a vertical card for one delivery review revision: a bold title, a line with the editor
 * and time, then either a no-change notice or a header row followed by one three-column row per
 * field difference. Every view is created in code inside init. comparisonRow lays out a
 * fixed-width label column beside equal-width before and after columns, and label is the shared
 * TextView factory. Tags built from the revision id and each difference key give each card and row
 * its own tag.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.DeliveryReviewRevisionPayload

/**
 * Shows one delivery review revision: who changed it, when, and a before/after row per changed field.
 */
class DeliveryReviewRevisionView(
    context: Context,
    revision: DeliveryReviewRevisionPayload
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        // Putting revision.id in the tag gives each revision card its own tag.
        tag = "delivery.review.audit.${revision.id}"
        addView(
            label("审核修改", 14f, bold = true),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
        // A blank actorName falls back to the "not recorded" text.
        addView(
            label(
                "修改人：${revision.actorName.ifBlank { "未记录" }} · " +
                    reviewRevisionTime(revision.modifiedAt),
                12f,
                R.color.secondary_text
            ),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(5)
            }
        )

        val rows = revision.differences()
        // With no differences, only the notice is added, so the header row is never shown.
        if (rows.isEmpty()) {
            addView(
                label("本次未产生字段变化", 12f, R.color.secondary_text),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = context.dp(12)
                }
            )
        } else {
            addView(
                comparisonRow("修改项目", "修改前", "修改后", header = true),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = context.dp(12)
                }
            )
            // Each data row, including the last, is followed by a 1dp divider.
            rows.forEach { item ->
                addView(
                    comparisonRow(item.label, item.before, item.after, key = item.key),
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                )
                addView(
                    View(context).apply {
                        setBackgroundColor(context.getColor(R.color.delivery_card_border))
                    },
                    LayoutParams(LayoutParams.MATCH_PARENT, context.dp(1))
                )
            }
        }
    }

    /**
     * key defaults to "header", so the header row's tags read delivery.review.row.header; data
     * rows use the difference key.
     */
    private fun comparisonRow(
        title: String,
        before: String,
        after: String,
        header: Boolean = false,
        key: String = "header"
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.TOP
        tag = "delivery.review.row.$key"
        // Header rows get 8dp of vertical padding and a background; data rows get 9dp and a 44dp
        // minimum height.
        setPadding(0, context.dp(if (header) 8 else 9), 0, context.dp(if (header) 8 else 9))
        if (header) setBackgroundColor(context.getColor(R.color.screen_background))
        else minimumHeight = context.dp(44)

        val labelView = label(title, if (header) 11f else 12f, R.color.secondary_text)
        val beforeView = label(
            before,
            if (header) 11f else 13f,
            R.color.secondary_text
        ).apply { tag = "delivery.review.$key.before" }
        // Only data rows use the primary color and bold for the after value, so it stands out from
        // the before value.
        val afterView = label(
            after,
            if (header) 11f else 13f,
            if (header) R.color.secondary_text else R.color.primary_text,
            !header
        ).apply { tag = "delivery.review.$key.after" }
        listOf(labelView, beforeView, afterView).forEach { it.setPadding(context.dp(5), 0, context.dp(5), 0) }
        // Data rows join the title, a before or after marker and the value so screen readers
        // announce each cell in context.
        if (!header) {
            beforeView.contentDescription = "$title，修改前，$before"
            afterView.contentDescription = "$title，修改后，$after"
        }
        // The label column is fixed at 58dp; width 0 with weight 1 splits the remaining width
        // evenly between before and after.
        addView(labelView, LayoutParams(context.dp(58), LayoutParams.WRAP_CONTENT))
        addView(beforeView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(afterView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun label(
        value: String,
        size: Float,
        colorRes: Int = R.color.primary_text,
        bold: Boolean = false
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(colorRes))
        includeFontPadding = false
        if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
}
