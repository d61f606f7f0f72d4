/*
 * Runs phone-verified password reset and customer-support entry on one DetailPageView, swapping
 * its page between a PhoneVerificationForm, a reset-success page and a
 * SupportConversationCoordinator. onCreate picks the first page from the intent extras. Network
 * work goes through runRequest, which allows one request at a time through the busy flag and a
 * single job. After a failure the built request is kept in pendingReset or pendingSupportProof, so
 * a retry resends the same verification token and UUID. Nested instances started for a result
 * report a finished reset back, and finishToLogin hands the phone number to the caller with
 * RESULT_OK.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import com.zendalia.deviceinfo.auth.AuthCoordinator
import com.zendalia.deviceinfo.auth.VerificationPurpose
import com.zendalia.deviceinfo.auth.validEmployeePassword
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.PasswordResetRequest
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.PhoneVerificationForm
import com.zendalia.deviceinfo.ui.authFormItemParams
import com.zendalia.deviceinfo.ui.createAuthFormContainer
import com.zendalia.deviceinfo.ui.createAuthLinkRow
import com.zendalia.deviceinfo.ui.createAuthPageScroll
import com.zendalia.deviceinfo.ui.createAuthText
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AuthSupportActivity : Activity() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main.immediate lets
     * request blocks update views directly; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var page: DetailPageView
    private lateinit var actions: AuthCoordinator
    /**
     * Non-null only while a support conversation is on screen, and onBackPressed then gives back
     * handling to it.
     */
    private var support: SupportConversationCoordinator? = null
    private var job: Job? = null
    /**
     * Null while the success page or a conversation is shown, so runRequest's error and busy calls
     * on it then do nothing.
     */
    private var form: PhoneVerificationForm? = null
    private var phone = ""
    private var busy = false
    /**
     * Kept after a failed or unconfirmed reset so a retry sends the identical request. It is
     * cleared on success or when the verification is reported invalid or expired.
     */
    private var pendingReset: PasswordResetRequest? = null
    /**
     * Verification token and UUID for opening a support session, kept across failed attempts like
     * pendingReset.
     */
    private var pendingSupportProof: Pair<String, String>? = null
    /**
     * True only when started with mode "RESET"; it decides whether closing support returns to the
     * success page or leaves.
     */
    private var rootReset = false
    /**
     * Set after a reset succeeds here or in a nested instance; it makes finishToLogin return
     * RESULT_OK.
     */
    private var resetComplete = false
    // Phone number handed back to the login screen after a completed reset.
    private var resetLoginPhone = ""

    private val container: AppContainer
        get() = appContainer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        // The first callback applies top and bottom insets, the second left and right, each
        // keeping the other sides' padding.
        page.observeAuthSafeInsets({ top, bottom ->
            page.setPadding(page.paddingLeft, top.toInt(), page.paddingRight, bottom.toInt())
        }) { left, _, right, _ ->
            page.setPadding(left.toInt(), page.paddingTop, right.toInt(), page.paddingBottom)
        }
        actions = AuthCoordinator(this, container.sessionRepository, { showSupportVerification() })
        phone = intent.getStringExtra(EXTRA_PHONE).orEmpty()
        rootReset = intent.getStringExtra(EXTRA_MODE) == "RESET"
        // The order matters: reset mode wins, then the account path, which needs both the extra
        // and a stored token. Any other case asks for phone verification.
        if (rootReset) showResetForm()
        else if (intent.getBooleanExtra(EXTRA_ACCOUNT, false) && container.sessionRepository.hasToken()) {
            openSupport(null, accountIdentity = true)
        } else showSupportVerification()
    }

    override fun onBackPressed() {
        when {
            support != null -> support?.back()
            // Reached from the success page's support link. Back then returns to the success page
            // instead of leaving the activity.
            rootReset && resetComplete && form != null -> closeSupport()
            else -> finishToLogin()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        actions.close()
        support?.release()
        form?.clearSecrets()
        pendingReset = null
        pendingSupportProof = null
        super.onDestroy()
    }

    private fun showResetForm() {
        // The form's link opens a nested instance in "SUPPORT" mode.
        val reset = PhoneVerificationForm(this, actions, VerificationPurpose.PASSWORD_RESET, phone, true) { openSupportPage("SUPPORT") }
        form = reset
        page.showPage("找回密码", reset, emptyList(), listOf(
            secondary("返回登录") { finishToLogin() }, primary("重置密码") { resetPassword() }
        )) { finishToLogin() }
    }

    private fun resetPassword() {
        if (busy) return
        val reset = form ?: return
        val password = reset.password.inputView.text.toString()
        val confirmation = reset.confirmation.inputView.text.toString()
        if (!validEmployeePassword(password, confirmation)) {
            reset.showError("密码须为8～128个字符，且两次输入一致")
            reset.confirmation.focusInput()
            return
        }
        val existing = pendingReset
        // An unconfirmed request may only be resent with the same password, confirmation and
        // trimmed phone. For example, changing the password after a timeout is refused, because
        // the resend would not match what was first sent.
        if (existing != null && (password != existing.password ||
                confirmation != existing.confirmation ||
                reset.phone.inputView.text.toString().trim() != phone)) {
            reset.showError("上次重置结果尚未确认，请先使用原内容重试")
            return
        }
        // A pending request is resent as is; otherwise a freshly verified input is required.
        val proof = if (existing == null) reset.verifiedInput() ?: return else null
        runRequest {
            // On a first attempt the phone and code are exchanged for a verification token. The
            // request gets a random UUID and is stored in pendingReset before sending, so a
            // network failure leaves it ready for the retry.
            val request = existing ?: checkNotNull(proof).let { (phoneNumber, code) ->
                phone = phoneNumber
                val verification = container.sessionRepository.verificationProof(
                    phoneNumber,
                    "PASSWORD_RESET",
                    code
                )
                PasswordResetRequest(
                    verification.verificationToken, password, confirmation, UUID.randomUUID().toString()
                ).also { pendingReset = it }
            }
            val response = container.authSupportApi.resetPassword(request)
            // A false reset flag throws IllegalStateException. runRequest shows it with the
            // generic connection message and keeps pendingReset.
            check(response.reset)
            pendingReset = null
            reset.clearSecrets()
            resetComplete = true
            resetLoginPhone = phone
            hideKeyboard()
            showResetSuccess()
        }
    }

    private fun showResetSuccess() {
        // Clearing form stops later back presses and request callbacks from acting on the cleared
        // reset form.
        form = null
        page.showPage("找回密码", createAuthPageScroll(this@AuthSupportActivity).also {
            it.addView(createAuthFormContainer(this@AuthSupportActivity).apply {
                addView(createAuthText("密码重置成功", 24f, R.color.delivery_control_navy, bold = true))
                addView(createAuthText("请使用新密码重新登录。原有业务记录和待核实的提交结果保持不变。", 16f, R.color.secondary_text),
                    authFormItemParams(this@AuthSupportActivity, 22))
                addView(createAuthLinkRow(this@AuthSupportActivity, "", "联系客服") { showSupportVerification() }, authFormItemParams(this@AuthSupportActivity, 28))
            })
        }, emptyList(), listOf(DetailPageBottomAction(
            "返回登录", { finishToLogin() }, primary = true
        ))) { finishToLogin() }
    }

    private fun showSupportVerification() {
        // Any open conversation is released before its page is replaced.
        support?.release()
        support = null
        val supportForm = PhoneVerificationForm(this, actions, VerificationPurpose.SUPPORT, phone, false, { openSupportPage("RESET") })
        form = supportForm
        // A new form needs a fresh verification, so an earlier proof is dropped.
        pendingSupportProof = null
        page.showPage("联系客服", supportForm, emptyList(), listOf(secondary("返回") { closeSupport() }, primary("验证并继续") { verifySupport() })) { closeSupport() }
    }

    private fun openSupportPage(mode: String) {
        if (busy) return
        hideKeyboard()
        // The nested instance starts with the current form's trimmed phone number prefilled.
        startActivityForResult(
            Intent(this, AuthSupportActivity::class.java)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_PHONE, form?.phone?.inputView?.text.toString().trim()),
            SUPPORT_PAGE_REQUEST
        )
    }

    @Deprecated("Activity result compatibility")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A nested instance that finished a reset returns its phone number. This instance records
        // it and finishes too, passing the result up the chain.
        if (requestCode == SUPPORT_PAGE_REQUEST && resultCode == RESULT_OK) {
            resetComplete = true
            resetLoginPhone = data?.getStringExtra(EXTRA_PHONE).orEmpty()
            finishToLogin()
        }
    }

    private fun verifySupport() {
        if (busy) return
        // A pending proof may only be retried with the phone number it was issued for.
        if (pendingSupportProof != null && form?.phone?.inputView?.text.toString().trim() != phone) {
            form?.showError("上次手机号验证结果尚未确认，请使用原手机号重试")
            return
        }
        val proof = if (pendingSupportProof == null) form?.verifiedInput() ?: return else null
        runRequest {
            // The proof is stored before openSession, so a failed call retries with the same token
            // and UUID.
            val request = pendingSupportProof ?: checkNotNull(proof).let { (phoneNumber, code) ->
                phone = phoneNumber
                val verification = container.sessionRepository.verificationProof(phoneNumber, "SUPPORT", code)
                verification.verificationToken to UUID.randomUUID().toString()
            }.also { pendingSupportProof = it }
            val session = container.authSupportApi.openSession(
                request.first,
                request.second
            )
            pendingSupportProof = null
            form?.clearSecrets()
            form = null
            hideKeyboard()
            // The support token comes from the session, so the conversation is opened without
            // account identity.
            openSupport(session.supportToken, false)
        }
    }

    private fun openSupport(token: String?, accountIdentity: Boolean) {
        support?.release()
        // The last callback lets the conversation send the user back to phone verification.
        support = SupportConversationCoordinator(
            this, page, container.authSupportApi, container.helpRequestRepository,
            token, accountIdentity, { closeSupport() }, { showSupportVerification() }
        ).also { it.show() }
    }

    private fun closeSupport() {
        support?.release()
        support = null
        form?.clearSecrets()
        form = null
        if (rootReset && resetComplete) showResetSuccess() else finishToLogin()
    }

    private fun finishToLogin() {
        // Cancelling the in-flight request keeps its block from changing pages after finish.
        job?.cancel()
        hideKeyboard()
        // Only a completed reset reports RESULT_OK with the phone number; otherwise the default
        // result stands.
        if (resetComplete) setResult(RESULT_OK, Intent().putExtra(EXTRA_PHONE, resetLoginPhone))
        finish()
    }

    private fun runRequest(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        form?.setBusy(true)
        job = scope.launch {
            // Cancellation is rethrown so it ends the job quietly instead of showing an error.
            try { block() } catch (cancellation: CancellationException) { throw cancellation } catch (error: Exception) {
                // Only an invalid or expired verification drops the pending data, so the next tap
                // asks for a new code. Other failures keep it for an identical retry.
                if ((error as? ApiException)?.code in setOf("VERIFICATION_INVALID", "VERIFICATION_EXPIRED")) {
                    pendingReset = null
                    pendingSupportProof = null
                }
                form?.showError((error as? ApiException)?.message ?: "无法连接服务器，请联网后重试")
            } finally { busy = false; form?.setBusy(false) }
        }
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(page.windowToken, 0)
    }
    private fun secondary(label: String, action: () -> Unit) = DetailPageBottomAction(label, action, primary = false, secondary = true)
    private fun primary(label: String, action: () -> Unit) = DetailPageBottomAction(label, action, primary = true)

    companion object {
        const val EXTRA_MODE = "supportMode"
        const val EXTRA_PHONE = "supportPhone"
        const val EXTRA_ACCOUNT = "supportAccountIdentity"
        // Request code that onActivityResult uses to recognise results from nested instances.
        private const val SUPPORT_PAGE_REQUEST = 7202
    }
}
