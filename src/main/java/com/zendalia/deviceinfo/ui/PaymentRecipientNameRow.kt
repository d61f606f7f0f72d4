/*
 * Builds one horizontal row for entering a recipient name, made of a single-line text field, a
 * thin divider and a text button that copies the customer name into the field. The field starts
 * with the trimmed initial contact name, and contactName reads it back trimmed, so surrounding
 * spaces never reach the caller. The button is fixed as disabled and dimmed when the customer name
 * is blank.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class PaymentRecipientNameRow(
    context: Context,
    initialContactName: String,
    customerName: String,
) : LinearLayout(context) {
    /**
     * Public so owners can reach the field directly; contactName is the trimmed read of its text.
     */
    val input: EditText = EditText(context).apply {
        setText(initialContactName.trim())
        setHint(R.string.payment_qr_recipient_hint)
        contentDescription = context.getString(R.string.payment_qr_recipient_label)
        textSize = 14f
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_DONE
        // The cap also applies to setText, so a customer name copied in by the button is cut at 40
        // characters.
        filters = arrayOf(InputFilter.LengthFilter(40))
        // The row's own surface draws the border and fill, so the field's default background is
        // removed.
        background = null
        setPadding(dp(12), dp(10), dp(4), dp(10))
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(48)
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            8,
            R.color.page_section_divider
        )

        // Zero width with weight 1 gives the field all the space left after the divider and the
        // button.
        addView(
            input,
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )
        addView(
            View(context).apply {
                setBackgroundColor(context.getColor(R.color.page_section_divider))
            },
            LayoutParams(dp(1), dp(20))
        )
        addView(
            TextView(context).apply {
                setText(R.string.payment_qr_use_customer_name)
                textSize = 13f
                setTextColor(context.getColor(R.color.accent))
                gravity = Gravity.CENTER
                minimumHeight = dp(48)
                setPadding(dp(10), 0, dp(10), 0)
                isClickable = true
                isFocusable = true
                // The enabled state is decided once, at construction, from customerName; a blank
                // name disables the button and drops it to 48% opacity.
                isEnabled = customerName.isNotBlank()
                alpha = if (isEnabled) 1f else 0.48f
                background = BusinessVisualStyle.createClickableSurface(
                    context,
                    android.R.color.transparent,
                    8
                )
                setOnClickListener {
                    // The customer name is trimmed just like the initial text, and the cursor
                    // moves to the end of the new text.
                    input.setText(customerName.trim())
                    input.setSelection(input.length())
                }
            },
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
        )
    }

    fun contactName(): String = input.text.toString().trim()
}
