/*
 * Builds a labeled single-line text field as a vertical stack: a bold label, a fixed-height row
 * holding the editable text and an optional trailing action, and a thin divider underneath.
 * Callers reach the EditText directly through inputView and control the rest through small
 * setters. The trailing action stays hidden until setAction is called. After that,
 * updateActionLabel can change its text, and setPasswordVisible toggles masking on the same field.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class AuthFlatInput(
    context: Context,
    label: String,
    hint: String,
    inputType: Int,
) : LinearLayout(context) {
    /**
     * Exposed so callers can read the text and attach listeners; its background and padding are
     * cleared so only the divider below marks the field's edge.
     */
    val inputView: EditText =
        EditText(context).apply {
            this.hint = hint
            this.inputType = inputType
            background = null
            gravity = Gravity.CENTER_VERTICAL
            isSingleLine = true
            setPadding(0, 0, 0, 0)
            setTextColor(context.getColor(R.color.primary_text))
            setHintTextColor(context.getColor(R.color.secondary_text))
            textSize = INPUT_TEXT_SIZE_SP
        }
    private val actionView: TextView =
        TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(dp(10), dp(8), dp(2), dp(8))
            setTextColor(context.getColor(R.color.accent))
            setTypeface(typeface, Typeface.BOLD)
            textSize = ACTION_TEXT_SIZE_SP
            // Hidden and taking no space until setAction makes it visible, so until then the input
            // spans the whole row.
            visibility = View.GONE
        }

    init {
        orientation = VERTICAL
        addView(
            TextView(context).apply {
                text = label
                setTextColor(context.getColor(R.color.primary_text))
                setTypeface(typeface, Typeface.BOLD)
                textSize = LABEL_TEXT_SIZE_SP
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 makes the input take all the row width left over after
                // the action's own width.
                addView(inputView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                addView(actionView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(INPUT_ROW_HEIGHT_DP)).apply {
                topMargin = dp(2)
            },
        )
        addView(
            View(context).apply {
                setBackgroundColor(context.getColor(R.color.page_section_divider))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(DIVIDER_HEIGHT_DP)),
        )
    }

    fun setImeAction(action: Int) {
        inputView.imeOptions = action
    }

    fun setAction(
        label: String,
        onClick: () -> Unit,
    ) {
        actionView.text = label
        actionView.contentDescription = label
        actionView.visibility = View.VISIBLE
        actionView.isClickable = true
        actionView.isFocusable = true
        actionView.background = context.resolveBorderlessSelectableBackground()
        actionView.setOnClickListener { onClick() }
    }

    /**
     * Changes only the text and the accessibility description; if setAction was never called, the
     * action stays hidden and has no click handler.
     */
    fun updateActionLabel(label: String) {
        actionView.text = label
        actionView.contentDescription = label
    }

    fun setPasswordVisible(visible: Boolean) {
        inputView.transformationMethod = if (visible) null else PasswordTransformationMethod.getInstance()
        // The typeface is reset to the default after every toggle so masked and plain text keep
        // the same font, and the cursor is then placed after the last character.
        inputView.typeface = Typeface.DEFAULT
        inputView.setSelection(inputView.text.length)
    }

    fun focusInput() {
        inputView.requestFocus()
    }

    private companion object {
        const val INPUT_ROW_HEIGHT_DP = 54
        const val DIVIDER_HEIGHT_DP = 1
        const val LABEL_TEXT_SIZE_SP = 14f
        const val INPUT_TEXT_SIZE_SP = 17f
        const val ACTION_TEXT_SIZE_SP = 13f
    }
}
