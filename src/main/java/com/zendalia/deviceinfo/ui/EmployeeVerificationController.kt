/*
 * Verifies an employee's login phone for the employee forms. It owns the row that holds the form's
 * code field and a "get code" action, and a feedback line the form places under it. The phone is
 * read from the form's own input. Codes are requested and checked through the
 * VerificationActionHandler under the EMPLOYEE purpose, and the form's save continues only after
 * the server has accepted the code. Every request and every reset bumps a generation, so an answer
 * that arrives for an earlier form is dropped.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.auth.AuthUiResult
import com.zendalia.deviceinfo.auth.VerificationActionHandler
import com.zendalia.deviceinfo.auth.VerificationPurpose

internal class EmployeeVerificationController(
    private val context: Context,
    private val phoneInput: EditText,
    private val codeInput: EditText,
    private val actions: VerificationActionHandler,
    private val onFeedbackChanged: () -> Unit,
) {
    private val requestAction = createJobManagementAction(context, R.string.auth_code_get, R.color.accent, ::requestCode).apply {
        tag = "employee-verification-request"
        bindVerificationResend(actions::verificationChallenges, ::phone) { label -> text = label }
    }
    val inputRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(codeInput, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        addView(requestAction, LinearLayout.LayoutParams(dp(112), ViewGroup.LayoutParams.MATCH_PARENT).apply { marginStart = dp(8) })
    }
    private val feedback = TextView(context).apply {
        textSize = 12f
        visibility = View.GONE
        tag = "employee-verification-feedback"
    }
    /**
     * Raised by every request, check and reset; a callback acts only while its captured value is
     * still current.
     */
    private var generation = 0
    /**
     * The phone the last code was requested for in this form, so a number edited afterwards has to
     * be verified again.
     */
    private var requestedPhone: String? = null
    private var busy = false

    fun attachFeedbackTo(container: LinearLayout) {
        detachEmployeeEditView(feedback)
        container.addView(feedback, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(8) })
    }

    /** Forgets the requested phone and any running request, for a form shown afresh. */
    fun resetForEditor() {
        cancelPendingOperation()
        requestedPhone = null
        showFeedback(null, isError = false)
    }

    fun cancelPendingOperation() {
        generation += 1
        busy = false
    }

    /**
     * Checks the code of the phone now in the input with the server, then runs continuation. A
     * phone that had no code requested in this form, or a code the server refuses, shows its
     * message and stops.
     */
    fun verifyOrContinue(continuation: () -> Unit) {
        if (busy) return
        val account = phone()
        val code = codeInput.text.toString().trim()
        if (requestedPhone != account || actions.verificationChallenges()?.current(account, VerificationPurpose.EMPLOYEE.name) == null) {
            showFeedback(context.getString(R.string.auth_code_not_requested), isError = true)
            return
        }
        busy = true
        val token = ++generation
        actions.validateVerificationCode(account, code, VerificationPurpose.EMPLOYEE) { result ->
            if (token != generation) return@validateVerificationCode
            busy = false
            when (result) {
                is AuthUiResult.Success -> { showFeedback(null, isError = false); continuation() }
                is AuthUiResult.Failure -> showFeedback(result.message, isError = true)
            }
        }
    }

    private fun requestCode() {
        if (busy || !phoneInput.isEnabled) return
        val account = phone()
        validateManagedEmployeeLogin(account, "", verificationRequired = false)?.let { error ->
            phoneInput.error = context.getString(error.messageRes())
            phoneInput.requestFocus()
            onFeedbackChanged()
            return
        }
        if ((actions.verificationChallenges()?.remainingSeconds(account) ?: 0) > 0) return
        busy = true
        val token = ++generation
        actions.requestVerificationCode(account, VerificationPurpose.EMPLOYEE) { result ->
            if (token != generation) return@requestVerificationCode
            busy = false
            when (result) {
                is AuthUiResult.Success -> {
                    requestedPhone = account
                    showFeedback(context.getString(R.string.auth_code_sent_without_debug), isError = false)
                    codeInput.requestFocus()
                }
                is AuthUiResult.Failure -> showFeedback(result.message, isError = true)
            }
        }
    }

    private fun phone() = phoneInput.text.toString().trim()

    private fun showFeedback(message: String?, isError: Boolean) {
        feedback.text = message.orEmpty()
        feedback.setTextColor(context.getColor(if (isError) R.color.action_stop else R.color.secondary_text))
        feedback.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        onFeedbackChanged()
    }
}
