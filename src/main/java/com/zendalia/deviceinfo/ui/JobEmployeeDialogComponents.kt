/*
 * Builds the plain views used by the job employee dialogs: bold titles and labels, single-line,
 * length-limited inputs on a rounded surface, and error text that starts hidden. It also provides
 * a full-width layout helper, a helper that detaches a view from its parent, and a mapping from
 * each employee validation error to its message string. Every view builder is an extension on
 * Context, so colors and strings resolve against the caller's context.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun Context.createJobDialogTitle(): TextView {
    return TextView(this).apply {
        textSize = 20f
        // Passing the view's current typeface keeps its font family and only adds bold weight.
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColor(R.color.primary_text))
    }
}

internal fun Context.createJobDialogLabel(textRes: Int): TextView {
    return TextView(this).apply {
        setText(textRes)
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColor(R.color.primary_text))
    }
}

internal fun Context.createJobDialogInput(
    hintRes: Int,
    maxLength: Int,
    phone: Boolean = false
): EditText {
    return EditText(this).apply {
        setHint(hintRes)
        textSize = 15f
        setTextColor(getColor(R.color.primary_text))
        setHintTextColor(getColor(R.color.secondary_text))
        // Vertical padding is zero, so the CENTER_VERTICAL gravity below places the single line in
        // the middle of the box.
        setPadding(dp(12), 0, dp(12), 0)
        // Phone mode brings up the phone keypad, while text mode capitalizes the first letter of
        // each sentence.
        inputType = if (phone) {
            InputType.TYPE_CLASS_PHONE
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        gravity = Gravity.CENTER_VERTICAL
        isSingleLine = true
        // Assigning this array replaces any existing filters. LengthFilter trims typed or pasted
        // text, so with maxLength 20 a 25-character paste keeps only its first 20 characters.
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        // Inside apply, a bare this is the EditText, so the labeled receiver is needed to pass the
        // outer Context.
        background = BusinessVisualStyle.createSurface(
            context = this@createJobDialogInput,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = 12,
            strokeColorRes = R.color.page_section_divider
        )
    }
}

internal fun Context.createJobDialogError(): TextView {
    return TextView(this).apply {
        textSize = 12f
        setTextColor(getColor(R.color.action_stop))
        // With GONE the error takes no layout space until it is made visible.
        visibility = View.GONE
    }
}

/** The same builders for callers that pass the context instead of using it as receiver. */
@JvmName("jobDialogTitleOf")
internal fun createJobDialogTitle(context: Context): TextView = context.createJobDialogTitle()

@JvmName("jobDialogInputOf")
internal fun createJobDialogInput(context: Context, hintRes: Int, maxLength: Int, phone: Boolean = false): EditText =
    context.createJobDialogInput(hintRes, maxLength, phone)

@JvmName("jobDialogErrorOf")
internal fun createJobDialogError(context: Context): TextView = context.createJobDialogError()

internal fun jobDialogMatchWidthWrapHeight(): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
}

/**
 * The safe cast makes this a no-op when the view has no parent or its parent is not a ViewGroup.
 * Android throws if a view that still has a parent is added to another one.
 */
internal fun detachEmployeeEditView(view: View) {
    (view.parent as? ViewGroup)?.removeView(view)
}

internal fun JobEmployeeValidationError.messageRes(): Int {
    // Because this when is an exhaustive expression over the enum, adding a new error constant
    // fails to compile until it gets a message here.
    return when (this) {
        JobEmployeeValidationError.EMPLOYEE_NAME_REQUIRED -> R.string.job_management_employee_name_required
        JobEmployeeValidationError.EMPLOYEE_NAME_TOO_LONG -> R.string.job_management_employee_name_too_long
        JobEmployeeValidationError.EMPLOYEE_NAME_DUPLICATE -> R.string.job_management_employee_name_duplicate
        JobEmployeeValidationError.EMPLOYEE_REMARK_TOO_LONG -> R.string.job_management_employee_remark_too_long
        JobEmployeeValidationError.PHONE_REQUIRED -> R.string.job_management_employee_phone_required
        JobEmployeeValidationError.PHONE_INVALID -> R.string.job_management_employee_phone_invalid
        JobEmployeeValidationError.VERIFICATION_CODE_REQUIRED -> R.string.job_management_employee_code_required
        JobEmployeeValidationError.VERIFICATION_CODE_INVALID -> R.string.job_management_employee_code_invalid
        JobEmployeeValidationError.IDENTITY_FRONT_REQUIRED -> R.string.job_management_employee_identity_front_required
        JobEmployeeValidationError.IDENTITY_BACK_REQUIRED -> R.string.job_management_employee_identity_back_required
    }
}
