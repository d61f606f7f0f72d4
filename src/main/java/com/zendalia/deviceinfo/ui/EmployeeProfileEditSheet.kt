/*
 * Shows a bottom-sheet dialog that edits one profile field of a managed employee: the name, phone
 * or remark. showField resets all state, rebuilds the form for the chosen field and shows the
 * window. Save runs submit, which trims and validates the input, sends phone changes through the
 * verification controller first, and then has saveChange pass an EmployeeProfileChange to the
 * caller's callback. That callback answers null on success or an error message. While a save is
 * pending, setSaving locks every control and turns cancel into a no-op, and any keyboard inset,
 * size or error change refits the panel through scheduleResize.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.auth.VerificationActionHandler

/**
 * onBottomSafeAreaVisibilityChanged is told true after each show and false on dismiss.
 */
internal class EmployeeProfileEditSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    verificationActions: VerificationActionHandler,
) : Dialog(context) {

    private val title = createJobDialogTitle(context)
    private val help = TextView(context).apply { textSize = 13f; setTextColor(context.getColor(R.color.secondary_text)) }
    private val input = createJobDialogInput(context, R.string.job_management_employee_name_hint, 20)
        .apply { tag = "employee-profile-input"; minimumHeight = dp(50) }
    private val code = createJobDialogInput(context, R.string.job_management_employee_code_hint, 6, true)
        .apply { tag = "employee-profile-code"; minimumHeight = dp(50) }
    private val error = createJobDialogError(context).apply { tag = "employee-profile-error" }
    private val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val scroll = FocusedInputAwareScrollView(context).apply { addView(form, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    /**
     * The controller shares the input and code views, and it gets scheduleResize so that its
     * feedback changes refit the sheet.
     */
    private val verification = EmployeeVerificationController(context, input, code, verificationActions, ::scheduleResize)
    private val save = DialogVisualStyle.createActionButton(context, R.string.action_save, R.color.accent, true) { submit() }.apply {
        tag = "employee-profile-save"
        minHeight = dp(48)
    }
    private val cancelButton = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { cancel() }.apply { minHeight = dp(48) }
    private val panel = LinearLayout(context).apply {
        tag = "employee-profile-edit-sheet"
        orientation = LinearLayout.VERTICAL
        // Being clickable, the panel consumes taps so they don't fall through to root's cancel
        // listener.
        isClickable = true
        setPadding(dp(20), dp(12), dp(20), dp(16))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
        addView(View(context).apply { background = BusinessVisualStyle.createSurface(context, R.color.dialog_secondary_border, 2) }, LinearLayout.LayoutParams(dp(42), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(title, full(12))
        addView(scroll, full(16))
        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; addView(cancelButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(save, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) }) }, full(16))
    }
    private val root = FrameLayout(context).apply {
        // Root fills the window as a translucent scrim, and a tap on it outside the panel cancels
        // the sheet.
        setBackgroundColor(Color.argb(97, 0, 0, 0))
        setOnClickListener { cancel() }
        addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
    /**
     * Set by the safe-area callback and read by resize to keep the panel above the keyboard.
     */
    private var imeInset = 0
    private var employee: ManagedEmployee? = null
    private var field = EmployeeProfileField.NAME
    private var existingNames = emptyList<String>()
    /**
     * Guards submit and cancel against re-entry while the caller's save is pending.
     */
    private var saving = false
    /**
     * Reset to a no-op on dismiss, so the dialog drops the caller's lambda.
     */
    private var submitAction: (EmployeeProfileChange, (String?) -> Unit) -> Unit = { _, _ -> }
    /**
     * The phone number that already passed verification in this session, so a retried save of the
     * same number skips verifying again.
     */
    private var verifiedPhone: String? = null

    // Fits the panel above the keyboard once the root has a measured width.
    private val resize = Runnable { if (isShowing && root.width > 0) applyAdaptiveInputBottomSheetLayout(root, panel, scroll, dp(24), imeInset) }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            configureBottomSheetSafeArea(root, panel, dp(16)) { imeInset = it; scheduleResize() }
        }
        // Only changes in width or height trigger a refit; moves without a resize do not.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom -> if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) scheduleResize() }
        // Stops pending verification and queued resizes and clears the target, so a late save
        // result or resize finds nothing to act on.
        setOnDismissListener { if (isShowing) return@setOnDismissListener; verification.cancelPendingOperation(); root.removeCallbacks(resize); onBottomSafeAreaVisibilityChanged(false); employee = null; submitAction = { _, _ -> } }
    }

    fun showField(target: ManagedEmployee, selected: EmployeeProfileField, names: List<String>, onSubmit: (EmployeeProfileChange, (String?) -> Unit) -> Unit) {
        // Reusing a visible sheet dismisses it before loading the new target.
        if (isShowing) { verification.cancelPendingOperation(); dismiss() }
        employee = target
        field = selected
        existingNames = names
        submitAction = onSubmit
        saving = false
        verifiedPhone = null
        title.setText(selected.titleRes)
        error.visibility = View.GONE
        input.error = null
        code.error = null
        // The code field is cleared so an earlier verification code never carries over.
        code.setText("")
        input.isSingleLine = field != EmployeeProfileField.REMARK
        input.inputType = when (field) {
            EmployeeProfileField.PHONE -> InputType.TYPE_CLASS_PHONE
            EmployeeProfileField.REMARK -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            EmployeeProfileField.NAME -> InputType.TYPE_CLASS_TEXT
        }
        input.gravity = if (field == EmployeeProfileField.REMARK) Gravity.TOP else Gravity.CENTER_VERTICAL
        input.setPadding(dp(12), dp(12), dp(12), dp(12))
        input.minLines = if (field == EmployeeProfileField.REMARK) 3 else 1
        input.maxLines = if (field == EmployeeProfileField.REMARK) 5 else 1
        // These are character caps per field: an 11-character phone number, a 200-character remark
        // and a 20-character name.
        input.filters = arrayOf(InputFilter.LengthFilter(when (field) {
            EmployeeProfileField.PHONE -> 11
            EmployeeProfileField.REMARK -> 200
            EmployeeProfileField.NAME -> 20
        }))
        input.setHint(if (field == EmployeeProfileField.PHONE) R.string.employee_profile_new_phone_hint else field.labelRes)
        // A phone edit starts blank because the user types a new number; the other fields open
        // prefilled with their current value.
        input.setText(if (field == EmployeeProfileField.PHONE) "" else field.value(target))
        input.setSelection(input.text.length)
        input.clearFocus()

        verification.resetForEditor()
        help.setText(
            when (field) {
                EmployeeProfileField.NAME -> R.string.employee_profile_name_help
                EmployeeProfileField.PHONE -> R.string.employee_profile_phone_help
                EmployeeProfileField.REMARK -> R.string.employee_profile_remark_help
            },
        )
        // The form is rebuilt on every show so the verification row and its feedback appear only
        // for PHONE.
        form.removeAllViews()
        form.addView(input, full())
        form.addView(help, full(8))
        if (field == EmployeeProfileField.PHONE) {
            // The row is detached from any earlier parent first, because a View can be added to
            // only one parent.
            detachEmployeeEditView(verification.inputRow)
            form.addView(verification.inputRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { topMargin = dp(14) })
            verification.attachFeedbackTo(form)
        }
        form.addView(error, full(8))
        // Restores the enabled controls and the Save label after any save state left from an
        // earlier session.
        setSaving(false)
        super.show()
        // The window is sized after show so the scrim covers the full screen and the sheet sits at
        // the bottom.
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle()
        }
        onBottomSafeAreaVisibilityChanged(true)
        scheduleResize()
    }

    private fun submit() {
        val target = employee ?: return
        if (saving) return
        input.error = null
        code.error = null
        error.visibility = View.GONE
        val value = input.text.toString().trim()
        // An unchanged value just closes the sheet without calling back; for example, "Ann " trims
        // to "Ann", which matches a current name of "Ann".
        if (value == field.value(target)) {
            cancel()
            return
        }
        val validationError = when (field) {
            // A name is checked against existingNames with an empty remark, and the employee's
            // current name is passed as the last argument. A remark is checked alongside the
            // current name with no name list.
            EmployeeProfileField.NAME -> validateManagedEmployeeProfile(value, "", existingNames, target.name)
            EmployeeProfileField.PHONE -> validateManagedEmployeeLogin(value, code.text.toString())
            EmployeeProfileField.REMARK -> validateManagedEmployeeProfile(target.name, value, emptyList(), target.name)
        }
        if (validationError != null) {
            // Code errors are shown on the code field and all other errors on the main input.
            val targetInput = if (validationError == JobEmployeeValidationError.VERIFICATION_CODE_REQUIRED || validationError == JobEmployeeValidationError.VERIFICATION_CODE_INVALID) code else input
            targetInput.error = context.getString(validationError.messageRes())
            targetInput.requestFocus()
            scheduleResize()
            return
        }
        // When the new number differs from the last verified one, saving waits for the
        // verification continuation. That continuation checks again that the sheet is open and
        // idle, and it re-reads the input in case it was edited.
        if (field == EmployeeProfileField.PHONE && verifiedPhone != value) {
            verification.verifyOrContinue {
                if (isShowing && !saving) {
                    val phone = input.text.toString().trim()
                    verifiedPhone = phone
                    saveChange(target, phone)
                }
            }
            return
        }
        saveChange(target, value)
    }

    private fun saveChange(target: ManagedEmployee, value: String) {
        setSaving(true)
        // The change carries the employee id, the field, and the old and new values.
        submitAction(EmployeeProfileChange(target.id, field, field.value(target), value)) { message ->
            if (isShowing && employee?.id == target.id) {
                setSaving(false)
                // A null message means success, so the sheet closes; any other message is shown
                // inline and the sheet stays open for a retry.
                if (message == null) cancel() else {
                    error.text = message
                    error.visibility = View.VISIBLE
                    scheduleResize()
                }
            }
        }
    }

    private fun setSaving(value: Boolean) {
        saving = value
        input.isEnabled = !value
        code.isEnabled = !value
        // Every child of the verification row, such as its code controls, is locked together with
        // the inputs.
        for (index in 0 until verification.inputRow.childCount) verification.inputRow.getChildAt(index).isEnabled = !value
        save.isEnabled = !value
        cancelButton.isEnabled = !value
        save.setText(if (value) R.string.employee_profile_saving else R.string.action_save)
        // Disabling cancelable blocks the back key while a save is pending.
        setCancelable(!value)
    }

    override fun cancel() {
        // Cancel is a no-op while saving, which covers the scrim tap, the Cancel button and the
        // back key. Otherwise the keyboard is hidden before closing.
        if (saving) return
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(input.windowToken, 0)
        super.cancel()
    }

    /**
     * Removing before posting merges a burst of triggers into a single refit on the next frame.
     */
    private fun scheduleResize() { root.removeCallbacks(resize); root.post(resize) }
    /**
     * Builds full-width, wrap-height layout params with a top margin of gap dp.
     */
    private fun full(gap: Int = 0) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(gap) }
}
