/*
 * The difference parts of the delivery collection cards. collectionCardDashedLine draws the 1dp
 * dashed divider between a card's parts. CompletedCollectionNoticeRow is the one-line notice on a
 * completed card: the empty-box and amount differences, and whether a remark exists.
 * CollectionDifferenceView wraps a pending card's content and adds the same notice under it, with
 * the remark and, when asked, the expected-against-delivered detail text.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun collectionCardDashedLine(context: Context, color: String): View = View(context).apply {
    // The line shape strokes through the middle of the view, so the view's 1dp height is the line.
    background = GradientDrawable().apply {
        shape = GradientDrawable.LINE
        setStroke(context.dp(1), Color.parseColor(color), context.dp(4).toFloat(), context.dp(3).toFloat())
    }
    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

internal class CompletedCollectionNoticeRow(
    context: Context,
    difference: CollectionDifferenceInfo,
) : TextView(context) {
    init {
        textSize = 12f
        includeFontPadding = false
        maxLines = 1
        setTextColor(context.getColor(if (difference.hasDifferences) R.color.action_stop else R.color.secondary_text))
        text = buildString {
            append("空箱差额 ").append(difference.emptyText)
            append(" · 收款差额 ").append(difference.amountText)
            if (difference.remark.isNotBlank()) append(" · 有备注")
        }
    }
}

internal class CollectionDifferenceView(
    context: Context,
    difference: CollectionDifferenceInfo,
    showDetail: Boolean,
    content: View,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        tag = "collection.difference"
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            CompletedCollectionNoticeRow(context, difference),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(6) },
        )
        if (showDetail) addView(note(difference.detailText()), noteParams())
        if (difference.remark.isNotBlank()) addView(note("备注：${difference.remark}"), noteParams())
    }

    private fun note(value: String) = TextView(context).apply {
        text = value
        textSize = 12f
        setTextColor(context.getColor(R.color.secondary_text))
        setLineSpacing(context.dp(2).toFloat(), 1f)
    }

    private fun noteParams() =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(4) }
}
