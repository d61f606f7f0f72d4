/*
 * Holds the shared dimensions and helpers for customer edit inputs. createCustomerEditInput builds
 * an EditText with a generated id, a length cap, and padding, height, gravity and line limits that
 * all switch on multiline. createCustomerEditInputBackground chooses fill and border colors for
 * editable versus read-only inputs, with the same corner radius for both.
 * formatCustomerEditDecimal turns a BigDecimal into plain text for editing.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.EditText
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

internal const val CUSTOMER_EDIT_INPUT_HEIGHT_DP = 48
internal const val CUSTOMER_EDIT_INPUT_MULTILINE_HEIGHT_DP = 94
internal const val CUSTOMER_EDIT_INPUT_HORIZONTAL_PADDING_DP = 12
internal const val CUSTOMER_EDIT_INPUT_MULTILINE_VERTICAL_PADDING_DP = 10
internal const val CUSTOMER_EDIT_FIELD_VERTICAL_PADDING_DP = 13
internal const val CUSTOMER_EDIT_LABEL_INPUT_GAP_DP = 7
internal const val CUSTOMER_EDIT_TITLE_STATUS_GAP_DP = 8
internal const val CUSTOMER_EDIT_UNIT_WIDTH_DP = 42
internal const val CUSTOMER_EDIT_INPUT_CORNER_RADIUS_DP = 7

internal fun createCustomerEditInput(
    context: Context,
    initialValue: String,
    hintRes: Int,
    inputType: Int,
    maxLength: Int,
    multiline: Boolean = false
): EditText = EditText(context).apply {
    // A generated unique id lets createFieldLabel link its label to this input through
    // setLabelFor.
    id = View.generateViewId()
    setText(initialValue)
    setHint(hintRes)
    this.inputType = inputType
    // Assigning the array replaces any existing filters with a single length cap. Because the cap
    // is set after setText, initialValue is not cut, but later typing or pasting past maxLength
    // is.
    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    textSize = 15f
    setTextColor(context.getColor(R.color.primary_text))
    setHintTextColor(context.getColor(R.color.secondary_text))
    // Single-line inputs have no vertical padding and rely on the 48 minimum height and centered
    // gravity. Multiline inputs get 10 at the top and bottom and start their text at the top.
    setPadding(
        context.dp(CUSTOMER_EDIT_INPUT_HORIZONTAL_PADDING_DP),
        context.dp(
            if (multiline) {
                CUSTOMER_EDIT_INPUT_MULTILINE_VERTICAL_PADDING_DP
            } else {
                0
            }
        ),
        context.dp(CUSTOMER_EDIT_INPUT_HORIZONTAL_PADDING_DP),
        context.dp(
            if (multiline) {
                CUSTOMER_EDIT_INPUT_MULTILINE_VERTICAL_PADDING_DP
            } else {
                0
            }
        )
    )
    background = createCustomerEditInputBackground(context, editable = true)
    minHeight = context.dp(
        if (multiline) {
            CUSTOMER_EDIT_INPUT_MULTILINE_HEIGHT_DP
        } else {
            CUSTOMER_EDIT_INPUT_HEIGHT_DP
        }
    )
    gravity = if (multiline) {
        Gravity.TOP or Gravity.START
    } else {
        Gravity.CENTER_VERTICAL
    }
    // A multiline input shows between 3 and 5 lines and scrolls vertically beyond that. A
    // single-line input is capped at one line.
    if (multiline) {
        minLines = 3
        maxLines = 5
        isVerticalScrollBarEnabled = true
    } else {
        maxLines = 1
    }
}

internal fun createCustomerEditInputBackground(
    context: Context,
    editable: Boolean
): GradientDrawable = BusinessVisualStyle.createSurface(
    context,
    if (editable) {
        R.color.card_background
    } else {
        R.color.customer_readonly_input_background
    },
    CUSTOMER_EDIT_INPUT_CORNER_RADIUS_DP,
    if (editable) {
        R.color.dialog_secondary_border
    } else {
        R.color.customer_readonly_input_border
    }
)

/**
 * Trailing zeros are removed and the exponent notation is avoided. For example, 12.500 gives
 * "12.5" and 1E+2 gives "100".
 */
internal fun formatCustomerEditDecimal(value: BigDecimal): String =
    value.stripTrailingZeros().toPlainString()
