/*
 * Lays out a centered horizontal row made of an optional plain prefix followed by one bold
 * clickable link per action, with each link running its paired callback. Links are kept by label
 * so setActionEnabled can enable or dim one later. On every measure pass, the row resets all texts
 * to 14 sp. When their combined width exceeds the width allowed, it scales them all down by one
 * shared ratio.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class AuthInlineLinksRow(
    context: Context,
    prefix: String = "",
    actions: List<Pair<String, () -> Unit>>,
) : LinearLayout(context) {
    private val textSizePx =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            14f,
            resources.displayMetrics,
        )
    private val links = mutableMapOf<String, TextView>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        if (prefix.isNotEmpty()) {
            addView(createAuthText(context, prefix, 14f, R.color.secondary_text).apply {
                setSingleLine()
            })
        }
        actions.forEach { (label, onClick) ->
            val link =
                createAuthText(
                    context = context,
                    text = label,
                    sizeSp = 14f,
                    colorRes = R.color.accent,
                    bold = true,
                    gravity = Gravity.CENTER,
                ).apply {
                    setSingleLine()
                    setPadding(dp(6), dp(7), dp(6), dp(7))
                    isClickable = true
                    isFocusable = true
                    contentDescription = label
                    background = context.resolveBorderlessSelectableBackground()
                    setOnClickListener { onClick() }
                }
            // A repeated label overwrites the map entry, so setActionEnabled then reaches only the
            // last link with that label, although both links are shown.
            links[label] = link
            addView(link)
        }
    }

    fun setActionEnabled(
        label: String,
        enabled: Boolean,
    ) {
        // An unknown label is ignored; a disabled link is drawn at 60% opacity.
        links[label]?.apply {
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.6f
        }
    }

    // Shrinks all texts proportionally when the row would not fit the available width.
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val children =
            buildList {
                // Every child is cast to TextView, so only text views may be added to this row.
                repeat(childCount) { index -> add(getChildAt(index) as TextView) }
            }
        // Restoring the base size first keeps the shrinking from compounding across repeated
        // measure passes.
        children.forEach { it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx) }
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
            val horizontalPadding = children.sumOf { it.compoundPaddingLeft + it.compoundPaddingRight + 2 }
            val textWidth =
                children.sumOf { view ->
                    kotlin.math.ceil(view.paint.measureText(view.text.toString()).toDouble())
                }.toFloat()
            if (textWidth > 0f && horizontalPadding + textWidth > availableWidth) {
                // For example, with 300 available, 60 padding and 300 of text, 360 > 300, so ratio
                // = (300 − 60) / 300 = 0.8. The 0.1 floor keeps the text from vanishing when the
                // padding alone exceeds the width.
                val ratio = ((availableWidth - horizontalPadding) / textWidth).coerceIn(0.1f, 1f)
                children.forEach { it.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx * ratio) }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
