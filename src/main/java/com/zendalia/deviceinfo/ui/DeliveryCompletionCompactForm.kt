/*
 * Builds a compact delivery-completion layout around three caller-owned EditTexts: two
 * side-by-side quantity cards for delivered and returned boxes, one amount row, and a line of
 * customer balance hints. Each input is restyled and wrapped in a tappable surface that is
 * recorded in inputSurfaces. That map drives the highlighting in setActiveInput and the hit test
 * in containsEditingControlPoint. The caller adds root to its own view tree, calls bind to fill
 * the hints from a CustomerDeliveryCompletionContext, and calls setActiveInput whenever the
 * focused input changes.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class DeliveryCompletionCompactForm(
    private val context: Context,
    delivered: EditText,
    empty: EditText,
    amount: EditText,
) {
    val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Maps each input to its clickable surface, in the order the surfaces were built. Keys are
     * compared by identity in setActiveInput.
     */
    private val inputSurfaces = linkedMapOf<EditText, View>()
    /**
     * These hints start empty and are filled only by bind.
     */
    private val emptyBoxHint = text(13f, R.color.secondary_text)
    private val debtHint = text(13f, R.color.secondary_text)

    init {
        root.addView(
            LinearLayout(context).apply {
                // Zero width with weight 1 splits the row into two equal halves between the cards.
                addView(
                    quantityCard("送货箱数", delivered, "箱"),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                addView(
                    quantityCard("收回空箱", empty, "个"),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { marginStart = context.dp(7) },
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = context.dp(12) },
        )
        root.addView(
            inputRow("应收金额", amount, null, "¥"),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = context.dp(7) },
        )
        root.addView(
            LinearLayout(context).apply {
                addView(emptyBoxHint)
                addView(
                    debtHint,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { marginStart = context.dp(22) },
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = context.dp(16)
                bottomMargin = context.dp(8)
            },
        )
    }

    // Relabels the delivered-boxes caption anywhere in the view tree.
    fun setShipmentMode(enabled: Boolean) {
        fun visit(view: View) {
            // Either caption matches, so the label can be switched back and forth any number of
            // times.
            if (
                view is TextView &&
                    setOf("送货箱数", "出货箱数").contains(view.text.toString())
            ) {
                view.text = if (enabled) "出货箱数" else "送货箱数"
            }
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    visit(view.getChildAt(index))
                }
            }
        }
        visit(root)
    }

    fun bind(value: CustomerDeliveryCompletionContext) {
        emptyBoxHint.text = balanceHint(
            "客户欠空箱",
            "${value.currentCustomerEmptyBoxes} 个",
        )
        debtHint.text = balanceHint(
            "客户欠款",
            "¥${value.currentCustomerDebt.setScale(2).toPlainString()}",
        )
    }

    fun setEnabled(enabled: Boolean) {
        root.isEnabled = enabled
        inputSurfaces.forEach { (input, surface) ->
            input.isEnabled = enabled
            surface.isEnabled = enabled
        }
    }

    private fun balanceHint(label: String, value: String): CharSequence =
        SpannableStringBuilder("$label ").apply {
            val start = length
            append(value)
            setSpan(RelativeSizeSpan(14f / 13f), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(
                ForegroundColorSpan(context.getColor(R.color.primary_text)),
                start,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }

    fun setActiveInput(active: EditText?) {
        // Passing null clears the highlight from every surface. Each surface gets a fresh drawable
        // with the accent stroke only when it is selected.
        inputSurfaces.forEach { (input, surface) ->
            val selected = input === active
            surface.background = GradientDrawable().apply {
                cornerRadius = context.dp(7).toFloat()
                setColor(context.getColor(if (selected) R.color.delivery_completion_selected else R.color.card_background))
                setStroke(
                    context.dp(1),
                    context.getColor(
                        if (selected) R.color.accent else R.color.dialog_secondary_border,
                    ),
                )
            }
            surface.isSelected = selected
        }
    }

    /**
     * x and y must be screen coordinates. A surface with no visible area is skipped, because
     * getLocalVisibleRect returns false for it.
     */
    fun containsEditingControlPoint(x: Int, y: Int): Boolean =
        inputSurfaces.values.any { surface ->
            val hit = Rect()
            surface.getLocalVisibleRect(hit) &&
                IntArray(2).also(surface::getLocationOnScreen).let {
                    // The visible rectangle is in the surface's own coordinates, so it is shifted
                    // by the surface's screen position before the point is tested.
                    hit.offset(it[0], it[1])
                    hit.contains(x, y)
                }
        }

    private fun quantityCard(
        label: String,
        input: EditText,
        unit: String,
    ): View {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(10), context.dp(7), context.dp(10), context.dp(3))
        }
        card.addView(text(13f, R.color.primary_text).apply { text = label })
        val row = LinearLayout(card.context).apply { gravity = Gravity.CENTER_VERTICAL }
        // Removing the EditText background lets the card's drawable serve as the only frame around
        // the field.
        input.background = null
        input.textSize = 26f
        input.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        input.minimumHeight = input.context.dp(44)
        input.setPadding(0, 0, 0, 0)
        row.addView(input, LinearLayout.LayoutParams(0, row.context.dp(46), 1f))
        row.addView(text(12f, R.color.secondary_text).apply { text = unit })
        card.addView(row)
        // A tap anywhere on the card is forwarded to the input, so the whole card acts as the
        // touch target.
        card.setOnClickListener { input.performClick() }
        inputSurfaces[input] = card
        // This repaints every registered surface in its unselected style, so each new card starts
        // with the default frame.
        setActiveInput(null)
        return card
    }

    /**
     * labelWidth is in dp. labelView, when given, replaces the plain text label. The prefix goes
     * before the input and the unit after it.
     */
    private fun inputRow(
        label: String,
        input: EditText,
        unit: String?,
        prefix: String? = null,
        labelView: View? = null,
        labelWidth: Int = 86,
    ): View {
        val surface = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(9), 0, context.dp(9), 0)
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val visibleLabel = labelView ?: text(13f, R.color.primary_text).apply { text = label }
        content.addView(visibleLabel, LinearLayout.LayoutParams(content.context.dp(labelWidth), ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(
            LinearLayout(content.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                prefix?.let {
                    addView(text(13f, R.color.secondary_text).apply { text = it }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            input.background = null
            input.textSize = 20f
            input.setTypeface(input.typeface, Typeface.NORMAL)
            input.setTextColor(input.context.getColor(R.color.primary_text))
            input.setHintTextColor(input.context.getColor(R.color.secondary_text))
            // The amount is right-aligned so it sits next to the unit, or against the row's end
            // when there is no unit.
            input.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            input.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            input.setPadding(input.context.dp(4), 0, 0, 0)
            input.minimumHeight = input.context.dp(48)
                // The input takes all width left over after the prefix and unit.
                addView(input, LinearLayout.LayoutParams(0, context.dp(58), 1f))
                unit?.let {
                    addView(
                        text(13f, R.color.secondary_text).apply { text = it },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            marginStart = context.dp(10)
                        },
                    )
                }
            },
            LinearLayout.LayoutParams(0, content.context.dp(58), 1f),
        )
        surface.addView(content)
        surface.setOnClickListener { input.performClick() }
        inputSurfaces[input] = surface
        // As in quantityCard, registering the surface and then clearing the selection gives it the
        // unselected frame.
        setActiveInput(null)
        return surface
    }

    /**
     * Every caption, hint, prefix and unit label is built here, so they all share the normal
     * typeface and take their color from a resource.
     */
    private fun text(size: Float, colorRes: Int): TextView = TextView(context).apply {
        textSize = size
        setTextColor(context.getColor(colorRes))
        setTypeface(typeface, Typeface.NORMAL)
    }
}
