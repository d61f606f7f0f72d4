/*
 * Bottom sheet that adds or renames a customer group: a name (at most 30 characters) and an
 * optional description. Save checks the name with the caller's validator, which returns the
 * message resource of the first broken rule or null, then hands name and description to the
 * caller together with a completion; while the caller saves, the inputs and buttons are locked,
 * and a successful completion closes the sheet. onVisibilityChanged follows the sheet's visibility.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R

/**
 * A Dialog that keeps its callbacks in fields set by showSheet, so showSheet must run first, and a
 * second call while the sheet is open is ignored. saving is the only lock: the caller sets it
 * through beginSaving, and the completion passed to onSave clears it, then either dismisses or
 * re-enables the form through render. The dismiss listener clears saving, reports the sheet hidden
 * and runs onDismissed, which it swaps out first so each showSheet's callback runs at most once.
 */
class CustomerGroupEditorSheet(
    context: Context,
    private val onVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {
    private var saving = false
    /**
     * The default accepts every name; showSheet replaces it.
     */
    private var validateName: (String) -> Int? = { null }
    private var onSave: ((String, String, (Boolean) -> Unit) -> Unit)? = null
    private var onDismissed: () -> Unit = {}
    private val title = customerText(context, "", 20f, bold = true).apply { setTextColor(context.getColor(R.color.primary_text)) }
    private val name = input("请输入分组名称", CUSTOMER_GROUP_NAME_MAX_LENGTH, "customer-group-editor-name")
    private val description = input("分组说明（选填）", 100, "customer-group-editor-description")
    private val error = customerText(context, "", 13f).apply { setTextColor(context.getColor(R.color.action_stop)) }
    /**
     * Its handler has no saving check; render disables the button instead.
     */
    private val cancel = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { cancel() }
    private val save = DialogVisualStyle.createActionButton(context, R.string.action_save, R.color.accent, true) { submit() }.apply {
        tag = "customer-group-editor-save"
    }

    init {
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "customer-group-editor"
            isClickable = true
            setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 12))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            addView(title)
            addView(name, full(14))
            addView(description, full(10))
            addView(error, full(6))
            addView(LinearLayout(context).apply {
                addView(cancel, LinearLayout.LayoutParams(0, dp(context, 48), 1f))
                addView(save, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply { marginStart = dp(context, 12) })
            }, full(14))
        }
        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            // An outside tap cancels only while no save runs.
            setOnClickListener { if (!saving) cancel() }
            addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            configureBottomSheetSafeArea(this, root, panel, dp(context, 12))
        }
        setOnDismissListener {
            saving = false
            onVisibilityChanged(false)
            // The callback is cleared before it is called, so a showSheet started from inside it
            // keeps its own onDismissed.
            val dismissed = onDismissed
            onDismissed = {}
            dismissed()
        }
    }

    fun showSheet(
        @StringRes title: Int,
        initialValue: ManagedCustomerGroup?,
        validateName: (String) -> Int?,
        onDismissed: () -> Unit = {},
        onSave: (String, String, (Boolean) -> Unit) -> Unit
    ) {
        // A call while open keeps the current callbacks and text.
        if (isShowing) return
        this.validateName = validateName
        this.onSave = onSave
        this.onDismissed = onDismissed
        this.title.setText(title)
        // A null initialValue gives empty fields for a new group.
        name.setText(initialValue?.name.orEmpty())
        description.setText(initialValue?.description.orEmpty())
        error.text = ""
        saving = false
        render()
        show()
        onVisibilityChanged(true)
        // Applied after show so the window fills the screen and the panel sits at the bottom.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        name.requestFocus()
    }

    /** Locks the sheet while the caller's save request runs. */
    fun beginSaving() {
        saving = true
        render()
    }

    private fun submit() {
        if (saving) return
        // The validator gets the untrimmed name, while onSave receives it trimmed.
        val value = name.text.toString()
        // A non-null result is the string resource shown as the error, and nothing is sent.
        validateName(value)?.let { message ->
            error.setText(message)
            render()
            return
        }
        error.text = ""
        // Without an onSave nothing more happens once the error is cleared.
        val save = onSave ?: return
        // The completion clears saving; true closes the sheet, false re-enables the form with the
        // entered text kept.
        save(value.trim(), description.text.toString().trim()) { succeeded ->
            saving = false
            if (succeeded) dismiss() else render()
        }
    }

    private fun render() {
        // The error line takes space only while it has text.
        error.isVisible = error.text.isNotEmpty()
        name.isEnabled = !saving
        description.isEnabled = !saving
        cancel.isEnabled = !saving
        save.isEnabled = !saving
        save.alpha = if (saving) 0.45f else 1f
        // The back button and the outside tap follow saving as well.
        setCancelable(!saving)
    }

    /**
     * A single-line input whose length filter caps the text, e.g. CUSTOMER_GROUP_NAME_MAX_LENGTH
     * for the name.
     */
    private fun input(hint: String, max: Int, key: String) = EditText(context).apply {
        tag = key
        setSingleLine()
        this.hint = hint
        filters = arrayOf(InputFilter.LengthFilter(max))
        background = createCustomerEditInputBackground(context, true)
        setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
    }

    private fun full(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, top) }
}
