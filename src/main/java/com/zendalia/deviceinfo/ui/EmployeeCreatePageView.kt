/*
 * The add-employee page: name, login phone with its verification code, remark and the two identity
 * photos, then a save button. Save checks the form with the shared employee validators, has the
 * phone's code accepted by the server through EmployeeVerificationController, and hands an
 * EmployeeEditResult to onSubmit, whose answer is null when the request ended without an error or
 * the message to show. The owner reports a stored employee through showSaved, which clears the
 * form and asks whether to return to the list. While a save runs, the form is locked and a close
 * request is ignored.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.auth.VerificationActionHandler

internal class EmployeeCreatePageView(
    context: Context,
    private val existingNames: () -> List<String>,
    private val requestImage: ((Uri?) -> Unit) -> Unit,
    verificationActions: VerificationActionHandler,
    private val onFinish: () -> Unit,
    private val onSubmit: (EmployeeEditResult, (String?) -> Unit) -> Unit,
) : LinearLayout(context) {
    private val name = field(R.string.job_management_employee_name_hint, EMPLOYEE_NAME_MAX_LENGTH, "employee-create-name")
    private val phone = field(R.string.employee_profile_new_phone_hint, EMPLOYEE_PHONE_MAX_LENGTH, "employee-create-phone", phone = true)
    private val code = field(R.string.job_management_employee_code_hint, EMPLOYEE_VERIFICATION_CODE_MAX_LENGTH, "employee-create-code", phone = true)
    private val remark = field(R.string.employee_profile_remark_help, EMPLOYEE_REMARK_MAX_LENGTH, "employee-create-remark").apply {
        isSingleLine = false
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        gravity = Gravity.TOP or Gravity.START
        minLines = 3
        setPadding(dp(12), dp(12), dp(12), dp(12))
    }
    private val verification = EmployeeVerificationController(context, phone, code, verificationActions) {}
    private val identityHost = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val error = createJobDialogError(context).apply { tag = "employee-create-error" }
    private val form = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(20))
    }
    private val save = DialogVisualStyle.createActionButton(context, R.string.action_save, R.color.accent, true) { submit() }.apply {
        tag = "employee-create-save"
        minHeight = dp(48)
    }
    private var frontUri = ""
    private var backUri = ""
    private var saving = false
    private var successDialog: EmployeeCreationSuccessDialog? = null

    init {
        orientation = VERTICAL
        tag = "employee-create-page"
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        form.addView(context.createJobDialogLabel(R.string.employee_detail_name), jobDialogMatchWidthWrapHeight())
        form.addView(name, inputParams())
        form.addView(context.createJobDialogLabel(R.string.employee_profile_login_phone), labelParams())
        form.addView(phone, inputParams())
        form.addView(verification.inputRow, inputParams())
        verification.attachFeedbackTo(form)
        form.addView(context.createJobDialogLabel(R.string.employee_detail_remark), labelParams())
        form.addView(remark, jobDialogMatchWidthWrapHeight().apply { topMargin = dp(8) })
        form.addView(context.createJobDialogLabel(R.string.employee_profile_identity), labelParams())
        form.addView(identityHost, jobDialogMatchWidthWrapHeight().apply { topMargin = dp(8) })
        form.addView(error, jobDialogMatchWidthWrapHeight().apply { topMargin = dp(12) })
        renderIdentity()
        addView(FocusedInputAwareScrollView(context).apply {
            addView(form, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(save, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(16), dp(8), dp(16), dp(12))
        })
    }

    /** Leaves the page unless a save is still running. */
    fun requestClose() {
        if (saving) return
        onFinish()
    }

    /**
     * Clears the form for a next employee and asks whether to go back; confirming runs onReturn.
     * A warning, such as an identity photo that failed to upload, is shown in the dialog.
     */
    fun showSaved(initialPasswordSet: Boolean?, warning: String?, onReturn: () -> Unit) {
        listOf(name, phone, code, remark).forEach { it.setText("") }
        frontUri = ""
        backUri = ""
        verification.resetForEditor()
        renderIdentity()
        successDialog?.dismiss()
        successDialog = EmployeeCreationSuccessDialog(context, initialPasswordSet, warning, onReturn).also { it.showSuccess() }
    }

    fun release() {
        verification.cancelPendingOperation()
        successDialog?.dismiss()
        successDialog = null
    }

    private fun submit() {
        if (saving) return
        listOf(name, phone, code, remark).forEach { it.error = null }
        showError(null)
        val nameValue = name.text.toString().trim()
        val phoneValue = phone.text.toString().trim()
        val remarkValue = remark.text.toString().trim()
        // The first failing check is shown, in the order of the form.
        val profileError = validateManagedEmployeeProfile(nameValue, remarkValue, existingNames())
        val loginError = validateManagedEmployeeLogin(phoneValue, code.text.toString())
        val identityError = validateManagedEmployeeIdentity(frontUri, backUri)
        val failure = profileError ?: loginError ?: identityError
        if (failure != null) {
            val target = when (failure) {
                JobEmployeeValidationError.EMPLOYEE_NAME_REQUIRED, JobEmployeeValidationError.EMPLOYEE_NAME_TOO_LONG,
                JobEmployeeValidationError.EMPLOYEE_NAME_DUPLICATE -> name
                JobEmployeeValidationError.EMPLOYEE_REMARK_TOO_LONG -> remark
                JobEmployeeValidationError.PHONE_REQUIRED, JobEmployeeValidationError.PHONE_INVALID -> phone
                JobEmployeeValidationError.VERIFICATION_CODE_REQUIRED, JobEmployeeValidationError.VERIFICATION_CODE_INVALID -> code
                else -> null
            }
            target?.error = context.getString(failure.messageRes())
            target?.requestFocus()
            showError(context.getString(failure.messageRes()))
            return
        }
        verification.verifyOrContinue {
            if (saving) return@verifyOrContinue
            setSaving(true)
            onSubmit(EmployeeEditResult(nameValue, phoneValue, remarkValue, frontUri, backUri)) { message ->
                setSaving(false)
                showError(message)
            }
        }
    }

    private fun renderIdentity() {
        identityHost.removeAllViews()
        listOf(
            Triple(R.string.employee_profile_front, frontUri) { uri: String -> frontUri = uri },
            Triple(R.string.employee_profile_back, backUri) { uri: String -> backUri = uri },
        ).forEachIndexed { index, (titleRes, uri, store) ->
            val picker = createEmployeeIdentityPicker(context, titleRes, R.string.employee_create_identity_upload, uri,
                existingImage = false, loadExistingImage = null, requestImage = { selected -> if (!saving) requestImage(selected) },
                onSelected = { selected -> store(selected); renderIdentity() }, singlePageStyle = true)
            picker.tag = "employee-create-identity:${if (index == 0) "front" else "back"}"
            identityHost.addView(picker, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { if (index > 0) marginStart = dp(10) })
        }
    }

    private fun setSaving(value: Boolean) {
        saving = value
        listOf(name, phone, code, remark).forEach { it.isEnabled = !value }
        for (index in 0 until verification.inputRow.childCount) verification.inputRow.getChildAt(index).isEnabled = !value
        save.isEnabled = !value
        save.setText(if (value) R.string.employee_profile_saving else R.string.action_save)
    }

    private fun showError(message: String?) {
        error.text = message.orEmpty()
        error.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun field(hintRes: Int, maxLength: Int, fieldTag: String, phone: Boolean = false): EditText =
        context.createJobDialogInput(hintRes, maxLength, phone).apply {
            tag = fieldTag
            minimumHeight = dp(50)
        }

    private fun inputParams() = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply { topMargin = dp(8) }
    private fun labelParams() = jobDialogMatchWidthWrapHeight().apply { topMargin = dp(16) }
}
