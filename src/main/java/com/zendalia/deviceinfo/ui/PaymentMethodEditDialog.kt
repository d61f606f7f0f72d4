/*
 * Shows one reusable dialog for adding or editing a named payment method with free-text content.
 * showEditor must run before each display, because it resets the edit context (original name,
 * names to check against, submit callback) along with the title and both fields. Save runs submit,
 * which validates through validateOtherPaymentMethod. On failure it marks the offending field and
 * leaves the dialog open; on success it dismisses and passes the trimmed name and content to the
 * stored callback.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/** 其他收款方式编辑弹窗。 */
internal class PaymentMethodEditDialog(context: Context) : Dialog(context) {
    private val titleView = createTitleView()
    /**
     * Both inputs are given the same length limits that the validator checks.
     */
    private val nameInput = createInputView(
        hintRes = R.string.payment_management_method_name_hint,
        maxLength = PAYMENT_NAME_MAX_LENGTH,
        multiLine = false,
    )
    private val contentInput = createInputView(
        hintRes = R.string.payment_management_method_content_hint,
        maxLength = PAYMENT_CONTENT_MAX_LENGTH,
        multiLine = true,
    )
    /**
     * Null in add mode, so the duplicate check excludes no name; set from a non-blank initial name
     * when editing.
     */
    private var originalName: String? = null
    private var existingNames: List<String> = emptyList()
    /**
     * No-op until showEditor supplies the real callback.
     */
    private var submitAction: (String, String) -> Unit = { _, _ -> }

    init {
        configureApplicationDialog(createContent())
        // Makes the window resize when the soft keyboard opens, instead of the keyboard covering
        // it.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun showEditor(
        initialName: String,
        initialContent: String,
        allExistingNames: List<String>,
        onSubmit: (String, String) -> Unit,
    ) {
        // A blank initial name selects add mode, both here and for the title below.
        originalName = initialName.takeIf { it.isNotBlank() }
        existingNames = allExistingNames
        submitAction = onSubmit
        titleView.setText(
            if (initialName.isBlank()) {
                R.string.payment_management_method_add_title
            } else {
                R.string.payment_management_method_edit_title
            },
        )
        nameInput.setText(initialName)
        contentInput.setText(initialContent)
        // Clears errors left from an earlier session, because the same instance is reused across
        // calls.
        nameInput.error = null
        contentInput.error = null
        showAtApplicationWidth()
    }

    private fun createContent(): LinearLayout = createKeyboardAwareDialogContent(
        titleView,
        createButtonRow(),
        dp(20),
        dp(18),
        contentInput,
        dp(110),
    ) {
        // Each field sits 14dp below the previous block with its label 6dp above it; the inputs
        // have fixed heights of 48dp and 110dp.
        addView(
            createFieldLabel(R.string.payment_management_method_name_label),
            dialogMatchWidthWrapHeightParams().apply { topMargin = dp(14) },
        )
        addView(
            nameInput,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply {
                topMargin = dp(6)
            },
        )
        addView(
            createFieldLabel(R.string.payment_management_method_content_label),
            dialogMatchWidthWrapHeightParams().apply { topMargin = dp(14) },
        )
        addView(
            contentInput,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(110)).apply {
                topMargin = dp(6)
            },
        )
    }

    private fun createButtonRow(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // Zero width with weight 1 on both buttons splits the row evenly. Cancel closes the dialog
        // without invoking the callback.
        addView(
            DialogVisualStyle.createActionButton(
                context,
                textRes = R.string.action_cancel,
                colorRes = R.color.accent,
                primary = false,
                onClick = ::dismiss,
            ),
            LinearLayout.LayoutParams(0, dp(44), 1f),
        )
        addView(
            DialogVisualStyle.createActionButton(
                context,
                textRes = R.string.action_save,
                colorRes = R.color.accent,
                primary = true,
                onClick = ::submit,
            ),
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(12) },
        )
    }

    private fun submit() {
        nameInput.error = null
        contentInput.error = null
        // Trimming here makes the callback receive exactly the text that was validated.
        val name = nameInput.text?.toString().orEmpty().trim()
        val content = contentInput.text?.toString().orEmpty().trim()
        val error = validateOtherPaymentMethod(
            name = name,
            content = content,
            existingNames = existingNames,
            originalName = originalName,
        )
        if (error != null) {
            // Content errors go to the content field; name-required, name-too-long, duplicate and
            // any other error go to the name field, which also takes focus.
            val target = when (error) {
                PaymentEntryValidationError.CONTENT_REQUIRED,
                PaymentEntryValidationError.CONTENT_TOO_LONG,
                -> contentInput
                else -> nameInput
            }
            target.error = context.getString(resolvePaymentValidationMessage(error))
            target.requestFocus()
            return
        }
        // Dismissing first means the callback runs after the dialog has closed.
        dismiss()
        submitAction(name, content)
    }

    private fun createTitleView(): TextView = TextView(context).apply {
        textSize = 19f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }
}
