/*
 * Builds, in code, the views of a bottom-sheet dialog with two stacked step panels and returns
 * them to the caller, which owns the inputs and decides when each panel shows. `sheetView` stacks
 * a drag handle, a title row, the form body, optional extra rows and a two-button footer.
 * `configureWindow` stretches the dialog window to the full screen and pins it to the bottom.
 * `numberInput` must be created before it is passed to `field`, because `field` picks its unit
 * suffix from the input type. `highlightNumberInput` only works on inputs that `field` has already
 * wrapped, since it restyles the input's parent row.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * Holds only the context, and every method builds new views. Views passed in are added as
 * children, so each can go into only one of these layouts, because Android rejects adding a view
 * that already has a parent.
 */
internal class PurchaseReceiptFormViews(private val context: Context) {
    fun sheetView(
        form: View,
        title: TextView,
        customer: TextView,
        left: Button,
        right: Button,
        keyboard: View? = null,
        paymentDefault: View? = null
    ): LinearLayout {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(20), context.dp(10), context.dp(20), context.dp(18))
            // Only the top corners are rounded.
            background = GradientDrawable().apply {
                // The eight values are x/y radius pairs in the order top-left, top-right,
                // bottom-right, bottom-left, so the first four entries set the two top corners to
                // 22dp.
                cornerRadii = floatArrayOf(
                    context.dp(22).toFloat(), context.dp(22).toFloat(),
                    context.dp(22).toFloat(), context.dp(22).toFloat(),
                    0f, 0f, 0f, 0f
                )
                setColor(context.getColor(R.color.card_background))
            }
        }
        // The small 42×4dp rounded bar is centred above the header.
        container.addView(View(context).apply {
            background = BusinessVisualStyle.createSurface(context, R.color.dialog_secondary_border, 2)
        }, LinearLayout.LayoutParams(context.dp(42), context.dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        container.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title)
            // A width of 0 with weight 1 gives the customer text all the width the title leaves,
            // after a 12dp gap.
            addView(customer, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = context.dp(12)
            })
        }, fullWidth().apply { topMargin = context.dp(12) })
        // With a height of 0 and weight 1, the form takes whatever height the fixed rows leave, so
        // the footer stays at the bottom when the container has a bounded height.
        container.addView(
            form,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        // Optional rows are added only when non-null, always keyboard first and then the payment
        // default.
        keyboard?.let { container.addView(it, fullWidth()) }
        paymentDefault?.let {
            container.addView(
                it,
                fullWidth().apply { topMargin = context.dp(8) }
            )
        }
        container.addView(LinearLayout(context).apply {
            // Both buttons have width 0 and weight 1, so they split the row evenly at 46dp tall.
            addView(left, LinearLayout.LayoutParams(0, context.dp(46), 1f))
            addView(right, LinearLayout.LayoutParams(0, context.dp(46), 1f).apply {
                marginStart = context.dp(12)
            })
        }, fullWidth().apply { topMargin = context.dp(10) })
        return container
    }

    fun configureWindow(window: Window?) {
        // A null window is ignored.
        window ?: return
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.BOTTOM)
        // Clearing the decor padding lets the sheet reach the screen edges instead of keeping the
        // window's default inset.
        window.decorView.setPadding(0, 0, 0, 0)
        window.applyBottomSheetStatusBarStyle()
    }

    fun firstStep(
        contextLabel: TextView,
        receivedInput: EditText,
        amountInput: EditText,
        amountHelp: TextView,
        payerRoot: View
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // This changes the caller's label directly, giving it padding and a 10dp-rounded
            // tinted background.
            contextLabel.setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
            contextLabel.background = BusinessVisualStyle.createSurface(
                context,
                R.color.delivery_priority_normal_background,
                cornerRadiusDp = 10
            )
            addView(
                contextLabel,
                fullWidth().apply { topMargin = context.dp(14) }
            )
            // `field` sets its own layout params with a 10dp top margin, so adding it without
            // params keeps that spacing.
            addView(field(R.string.purchase_receipt_compact_received, receivedInput))
            addView(
                textView(12f, false, R.color.secondary_text).apply {
                    setText(R.string.purchase_receipt_compact_default)
                },
                fullWidth().apply { topMargin = context.dp(5) }
            )
            addView(field(R.string.purchase_receipt_compact_paid, amountInput))
            addView(
                amountHelp,
                fullWidth().apply { topMargin = context.dp(5) }
            )
            addView(payerRoot, fullWidth().apply { topMargin = context.dp(14) })
        }
    }

    fun reviewStep(
        table: View,
        returnedInput: EditText,
        emptyDecision: View,
        amountDecision: View,
        differenceRemark: EditText
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The panel starts hidden, so the caller must set it visible when this step is shown.
            visibility = View.GONE
            addView(table, fullWidth().apply { topMargin = context.dp(12) })
            addView(field(R.string.purchase_receipt_compact_returned, returnedInput))
            addView(emptyDecision)
            addView(amountDecision)
            addView(
                label(R.string.purchase_receipt_compact_remark),
                fullWidth().apply { topMargin = context.dp(12) }
            )
            addView(
                differenceRemark,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    context.dp(50)
                ).apply { topMargin = context.dp(8) }
            )
        }
    }

    /**
     * Returns a single-line text box limited to 300 characters that shows a Done key. It starts
     * hidden and must be made visible by the caller.
     */
    fun remarkInput(): EditText {
        return EditText(context).apply {
            hint = context.getString(R.string.purchase_receipt_remark_hint)
            isSingleLine = true
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_DONE
            setTextColor(context.getColor(R.color.primary_text))
            setHintTextColor(context.getColor(R.color.secondary_text))
            filters = arrayOf(InputFilter.LengthFilter(300))
            setPadding(context.dp(12), 0, context.dp(12), 0)
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                cornerRadiusDp = 12,
                strokeColorRes = R.color.page_section_divider
            )
            visibility = View.GONE
        }
    }

    fun numberInput(decimal: Boolean): EditText {
        return EditText(context).apply {
            isSingleLine = true
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                // The decimal flag is combined with the number class only when requested, and
                // `field` later reads that same flag to choose the unit.
                if (decimal) android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
            // The length filter counts every character, including the decimal point. For example,
            // "12345.67" uses 8 of the 12 allowed, while counts stop at 7 digits.
            filters = arrayOf(InputFilter.LengthFilter(if (decimal) 12 else 7))
            setTextColor(context.getColor(R.color.primary_text))
        }
    }

    fun highlightNumberInput(input: EditText, selected: Boolean, enabled: Boolean) {
        // Returns without change unless the input already sits in a `LinearLayout`, which holds
        // for inputs wrapped by `field`.
        val row = input.parent as? LinearLayout ?: return
        row.background = BusinessVisualStyle.createSurface(
            context,
            fillColorRes = if (selected && enabled) {
                R.color.delivery_remark_info_background
            } else {
                R.color.card_background
            },
            cornerRadiusDp = 10,
            strokeColorRes = if (selected && enabled) R.color.accent else R.color.page_section_divider
        )
        // This overrides the 20f that `field` set, enlarging only enabled inputs.
        input.textSize = if (enabled) 24f else 20f
    }

    /**
     * Every button uses the accent colour. `primary` selects only the style that
     * `DialogVisualStyle` applies.
     */
    fun actionButton(textRes: Int, primary: Boolean, action: () -> Unit): Button {
        return DialogVisualStyle.createActionButton(
            context = context,
            textRes = textRes,
            colorRes = R.color.accent,
            primary = primary,
            onClick = action
        )
    }

    /**
     * Changes the given input: it drops its own background, sets padding and text size, and places
     * it in a 50dp bordered row with a unit suffix.
     */
    fun field(labelRes: Int, input: EditText): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(labelRes))
            addView(
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    background = BusinessVisualStyle.createSurface(
                        context,
                        R.color.card_background,
                        cornerRadiusDp = 10,
                        strokeColorRes = R.color.page_section_divider
                    )
                    input.background = null
                    input.setPadding(context.dp(12), 0, context.dp(4), 0)
                    input.textSize = 20f
                    addView(input, LinearLayout.LayoutParams(0, context.dp(50), 1f))
                    // Decimal inputs hold money, whole-number inputs hold box counts.
                    addView(textView(13f, false, R.color.secondary_text).apply {
                        // The unit is fixed when the row is built, so later changes to the input
                        // type do not update it. For example, an input from `numberInput(true)`
                        // shows "元", and one from `numberInput(false)` shows "箱".
                        text = if (input.inputType and
                            android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL != 0
                        ) {
                            "元"
                        } else {
                            "箱"
                        }
                        setPadding(0, 0, context.dp(12), 0)
                    })
                },
                fullWidth().apply { topMargin = context.dp(6) }
            )
        }.also {
            // These layout params are set after creation so that callers adding this view without
            // params get the 10dp top margin.
            it.layoutParams = fullWidth().apply { topMargin = it.context.dp(10) }
        }
    }

    /**
     * Labels default to 14sp, bold, in the primary text colour.
     */
    fun label(textRes: Int, size: Float = 14f): TextView = textView(size, true, R.color.primary_text).apply {
        setText(textRes)
    }

    fun textView(size: Float, bold: Boolean, colorRes: Int): TextView = TextView(context).apply {
        textSize = size
        // Passing the current typeface keeps its family and only adds bold.
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(context.getColor(colorRes))
    }

    /**
     * A new params object is created on each call, so the `apply` blocks that set margins never
     * share one instance.
     */
    fun fullWidth() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
}
