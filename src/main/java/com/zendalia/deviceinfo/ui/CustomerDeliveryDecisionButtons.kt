/*
 * Builds a row of equal-width option buttons keyed by string values, optionally under a title, and
 * exposes them through root. Each option passes three separate gates: the global switch, its
 * visibility and its own availability flag. Every change to a gate or to the selection goes
 * through renderAll, which restyles all buttons from that state. select is the only path that
 * changes the selection and fires the callback. The companion builds a separate remark field that
 * limits length by code points.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * Reusable segmented confirmation/adjustment selector.
 */
internal class CustomerDeliveryDecisionButtons(
    private val context: Context,
    titleRes: Int,
    options: List<Pair<String, Int>>,
    private val onSelectionChanged: () -> Unit = {},
    private val showTitle: Boolean = true
) {
    // Insertion order follows the options list, which setOptionVisible uses for margins; both maps
    // are declared before root so they exist when root's initializer fills them.
    private val buttons = LinkedHashMap<String, TextView>()
    private val optionAvailability = LinkedHashMap<String, Boolean>()
    // Only select assigns it, always to an existing key, so once set it is never null again;
    // hiding or disabling that option does not clear it.
    private var selectedValue: String? = null
    private var globallyEnabled = true

    val root: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        if (showTitle) {
            addView(
                createTitle(titleRes),
                matchWidth().apply {
                    topMargin = dp(context, 12)
                }
            )
        }
        addView(
            createOptionRow(options),
            matchWidth().apply { topMargin = dp(context, 6) }
        )
    }

    init {
        renderAll()
    }

    fun selection(): String? = selectedValue

    // Rejects unknown, hidden or individually disabled values but ignores setEnabled, so a call
    // from code can still select while all buttons are disabled; the callback fires even when the
    // same value is selected again.
    fun select(value: String) {
        val option = buttons[value] ?: return
        if (option.visibility != View.VISIBLE) return
        if (optionAvailability[value] == false) return
        selectedValue = value
        renderAll()
        onSelectionChanged()
    }

    fun setOptionEnabled(value: String, enabled: Boolean) {
        if (buttons[value] == null) return
        optionAvailability[value] = enabled
        renderAll()
    }

    fun setOptionVisible(value: String, visible: Boolean) {
        val button = buttons[value] ?: return
        button.visibility = if (visible) View.VISIBLE else View.GONE
        // Margins are recomputed in option order so the first visible button has none and each
        // later one has 5dp; hiding A of A, B, C gives B 0 and C 5dp.
        buttons.values.filter { it.visibility == View.VISIBLE }.forEachIndexed { index, visibleButton ->
            (visibleButton.layoutParams as LinearLayout.LayoutParams).marginStart =
                if (index == 0) 0 else dp(context, 5)
            // Assigning the params back makes the view request a new layout, so the changed margin
            // is applied.
            visibleButton.layoutParams = visibleButton.layoutParams
        }
        renderAll()
    }

    fun setEnabled(enabled: Boolean) {
        globallyEnabled = enabled
        renderAll()
    }

    private fun createTitle(titleRes: Int): TextView =
        TextView(context).apply {
            setText(titleRes)
            textSize = 14f
            // createTitle runs only when showTitle is true, so the title is always bold.
            setTypeface(typeface, if (showTitle) Typeface.BOLD else Typeface.NORMAL)
            setTextColor(context.getColor(R.color.primary_text))
        }

    private fun createOptionRow(options: List<Pair<String, Int>>): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        options.forEachIndexed { index, (value, labelRes) ->
            optionAvailability[value] = true
            val button = createOptionButton(value, labelRes)
            buttons[value] = button
            addView(button, LinearLayout.LayoutParams(0, dp(context, 44), 1f).apply {
                if (index > 0) marginStart = dp(context, 5)
            })
        }
    }

    private fun createOptionButton(value: String, textRes: Int): TextView =
        TextView(context).apply {
            setText(textRes)
            textSize = 12.5f
            gravity = Gravity.CENTER
            isSingleLine = true
            setPadding(dp(context, 3), 0, dp(context, 3), 0)
            setTypeface(typeface, if (showTitle) Typeface.BOLD else Typeface.NORMAL)
            isClickable = true
            isFocusable = true
            setOnClickListener {
                if (isEnabled) select(value)
            }
        }

    private fun renderAll() {
        buttons.forEach { (value, button) ->
            val selected = value == selectedValue
            // All three gates must pass; a missing availability entry counts as available because
            // the test is != false.
            val enabled = globallyEnabled
                && button.visibility == View.VISIBLE
                && optionAvailability[value] != false
            button.isEnabled = enabled
            button.isSelected = selected
            button.alpha = if (enabled) 1f else 0.38f
            // Without a title, a selected button shows accent text on the selected-completion
            // fill; with a title, it shows card-background text on the action-background fill.
            button.setTextColor(context.getColor(
                if (!showTitle && selected) R.color.accent
                else if (!showTitle) R.color.primary_text
                else if (selected) R.color.card_background
                else R.color.delivery_customer_action_background
            ))
            button.background = BusinessVisualStyle.createClickableSurface(
                context,
                when {
                    selected && !showTitle -> R.color.delivery_completion_selected
                    selected -> R.color.delivery_customer_action_background
                    else -> R.color.card_background
                },
                cornerRadiusDp = 9,
                strokeColorRes = if (selected) {
                    R.color.accent
                } else {
                    R.color.dialog_secondary_border
                }
            )
            // Rebuilt on each render so accessibility services hear the label together with its
            // current selected or not-selected state.
            button.contentDescription = context.getString(
                R.string.customer_delivery_review_option_accessibility,
                button.text,
                context.getString(
                    if (selected) R.string.business_opening_check_selected
                    else R.string.business_opening_check_not_selected
                )
            )
        }
    }

    private fun matchWidth(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

    companion object {
        /** Creates the shared remark input, initially hidden and limited to 300 code points. */
        fun createSharedRemarkInput(context: Context): EditText =
            EditText(context).apply {
                setHint(R.string.customer_delivery_review_shared_remark_hint)
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                imeOptions = EditorInfo.IME_ACTION_DONE
                filters = arrayOf(InputFilter { source, start, end, dest, destStart, destEnd ->
                    val maxLength = 300
                    // Room left is 300 minus the code points that stay in dest, which is all of
                    // dest except the span being replaced; with 298 kept and a 5-character paste,
                    // 2 remain.
                    val remaining = maxLength - (
                        Character.codePointCount(dest, 0, dest.length)
                            - Character.codePointCount(dest, destStart, destEnd)
                    )
                    // Returning null accepts the input as typed and an empty string rejects it;
                    // otherwise the source is cut after the remaining code points, so a surrogate
                    // pair is never split.
                    if (Character.codePointCount(source, start, end) <= remaining) {
                        null
                    } else if (remaining <= 0) {
                        ""
                    } else {
                        source.subSequence(start, Character.offsetByCodePoints(source, start, remaining))
                    }
                })
                setPadding(
                    dp(context, 12), 0,
                    dp(context, 12), 0
                )
                setTextColor(context.getColor(R.color.primary_text))
                setHintTextColor(context.getColor(R.color.secondary_text))
                background = BusinessVisualStyle.createSurface(
                    context, R.color.card_background,
                    cornerRadiusDp = 12, strokeColorRes = R.color.page_section_divider
                )
                // Starts GONE, so the caller must show it.
                visibility = View.GONE
            }
    }
}
