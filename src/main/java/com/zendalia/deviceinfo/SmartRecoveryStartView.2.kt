/*
 * Builds a read-only screen saying the recorded data is correct, laid out as a centred vertical
 * column inside a ScrollView. The column holds a circled check mark, a headline and subtitle, a
 * white card comparing the baseline and actual goods counts, and a back button that calls onBack.
 * Only the goods field of the two RecoveryRemaining values is shown. All sizes pass through a
 * local dp helper, and every text item comes from recoveryLabel, which gives a centred TextView.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal fun recoveryCorrectView(
    context: Context,
    baseline: RecoveryRemaining,
    actual: RecoveryRemaining,
    onBack: () -> Unit
): View {
    val density = context.resources.displayMetrics.density

    // Converts dp to pixels, rounding to the nearest pixel: 22 at density 2.75 gives 60.5 + 0.5 =
    // 61.0, which becomes 61.
    fun Int.dp() = (this * density + 0.5f).toInt()

    // Negative heights are layout constants (e.g. WRAP_CONTENT) and are passed through unscaled.
    fun LinearLayout.addRecoveryView(view: View, topMargin: Int = 20, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        addView(
            view,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (height >= 0) height.dp() else height).apply {
                // The top margin is always scaled, unlike the height, so callers pass plain dp
                // numbers such as the default 20.
                this.topMargin = topMargin.dp()
            }
        )
    }

    val primaryText = Color.rgb(20, 44, 72)
    val secondaryText = Color.rgb(98, 118, 142)
    val accent = Color.rgb(36, 107, 234)
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(22.dp(), 65.dp(), 22.dp(), 30.dp())
        setBackgroundColor(Color.rgb(240, 246, 255))
    }
    val status = recoveryLabel(context, "✓", 38, accent, bold = true)
    status.background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.TRANSPARENT)
        setStroke(2.dp(), accent)
    }
    // A fixed 64dp square keeps the OVAL stroke a true circle rather than an ellipse stretched to
    // the label's width.
    root.addView(status, LinearLayout.LayoutParams(64.dp(), 64.dp()))
    root.addRecoveryView(recoveryLabel(context, "当前记录数据正确", 23, primaryText, bold = true))
    root.addRecoveryView(
        recoveryLabel(
            context,
            "货物、空箱和现金均与系统记录一致\n无需进行智能分析",
            13,
            secondaryText
        )
    )
    val comparison = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(10.dp(), 22.dp(), 10.dp(), 22.dp())
        background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 14.dp().toFloat()
        }
    }
    // Each pair is a caption and a count; with two entries the row reads column, "=", column.
    listOf(
        "系统剩余" to baseline.goods,
        "实际剩余" to actual.goods
    ).forEachIndexed { index, (title, value) ->
        if (index > 0) {
            comparison.addView(
                recoveryLabel(context, "=", 20, secondaryText),
                LinearLayout.LayoutParams(24.dp(), ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        column.addView(
            recoveryLabel(context, title, 12, secondaryText),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        column.addView(
            recoveryLabel(context, "$value 箱", 25, primaryText, bold = true),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 8.dp() }
        )
        // Width 0 with weight 1 splits the space left after the fixed 24dp separator equally
        // between the two columns.
        comparison.addView(
            column,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
    }
    root.addRecoveryView(comparison)
    root.addRecoveryView(
        Button(context).apply {
            text = "返回核对"
            textSize = 16f
            setTextColor(Color.WHITE)
            isAllCaps = false
            // Clears the platform button's minimum sizes, shadow, press animation and padding so
            // that the 48dp height and the rounded accent background alone set its look.
            minHeight = 0
            minimumHeight = 0
            stateListAnimator = null
            elevation = 0f
            setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(accent)
                cornerRadius = 12.dp().toFloat()
            }
            setOnClickListener { onBack() }
        },
        height = 48
    )
    return ScrollView(context).apply {
        // Stretches the column to at least the viewport height so the tinted background fills
        // short screens while long content still scrolls.
        isFillViewport = true
        addView(root)
    }
}

/**
 * Sizes are given in sp because the textSize setter takes scaled pixels; bold swaps the typeface
 * only when requested.
 */
private fun recoveryLabel(
    context: Context,
    text: String,
    size: Int,
    color: Int,
    bold: Boolean = false
) = TextView(context).apply {
    setText(text)
    textSize = size.toFloat()
    gravity = Gravity.CENTER
    setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
}
