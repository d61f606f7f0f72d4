/*
 * Lets the signed-in employee change their password, either by entering the old password or by SMS
 * verification, and then forces a fresh login. onCreate builds the page and calls loadStatus,
 * which fetches the account status, checks that it belongs to the verified session, and picks the
 * right form. submit validates the input, records a pending change, sends the request, and on
 * success or an unknown outcome hands off to requireLogin. The busy and mustLogin flags gate
 * submission and navigation. Secret input is wiped whenever the form changes and when the activity
 * is destroyed.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import com.zendalia.deviceinfo.auth.AuthCoordinator
import com.zendalia.deviceinfo.auth.VerificationPurpose
import com.zendalia.deviceinfo.auth.validEmployeePassword
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CurrentPasswordChange
import com.zendalia.deviceinfo.data.network.CurrentPasswordStatus
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.AuthFlatInput
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.FocusedInputAwareScrollView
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
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ChangePasswordActivity : Activity() {
    /**
     * The enabled check always returns true, so every back gesture goes through closePage.
     */
    private val backNavigation = BackNavigationHandler(this, { true }, ::closePage)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs UI
     * updates on the main thread; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var page: DetailPageView
    private lateinit var dialog: ActionMessageDialog
    private lateinit var actions: AuthCoordinator
    /**
     * Stays null until loadStatus succeeds; until then submit returns early and showSms would
     * throw from requireNotNull.
     */
    private var status: CurrentPasswordStatus? = null
    private var old: AuthFlatInput? = null
    private var password: AuthFlatInput? = null
    private var confirmation: AuthFlatInput? = null
    private var sms: PhoneVerificationForm? = null
    private var feedback: TextView? = null
    /**
     * Nothing shown here resets this flag once set. It blocks submit and makes closing lead to the
     * login screen.
     */
    private var mustLogin = false
    /**
     * True while a change request is in flight; closing the page and switching forms are ignored
     * during that time.
     */
    private var busy = false
    private val container get() = appContainer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backNavigation.register()
        // FLAG_SECURE keeps the password entry out of screenshots and out of non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        page = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        dialog = ActionMessageDialog(this)
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        page.observeAuthSafeInsets({ top, bottom ->
            page.setPadding(page.paddingLeft, top, page.paddingRight, bottom)
        }, { left, _, right, _ ->
            page.setPadding(left, page.paddingTop, right, page.paddingBottom)
        })
        actions = AuthCoordinator(this, container.sessionRepository, { requireLogin("登录状态已变化，请重新登录") })
        // From API 33 the platform dispatcher handles back; older versions reach closePage through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { closePage() }
        }
        loadStatus()
    }

    private fun loadStatus() {
        page.showPage("修改密码", createAuthText("正在读取账号状态…", 16f, R.color.secondary_text), onBack = ::finish)
        scope.launch {
            try {
                val loaded = container.employeeAccountApi.passwordStatus()
                val snapshot = container.sessionRepository.loadVerifiedSession()
                // Throws if there is no verified session or the user IDs differ. That is not an
                // ApiException, so it ends in the generic retry message.
                check(loaded.userId == snapshot?.userId)
                status = loaded
                // An earlier change whose outcome is unknown must be settled by logging in again.
                if (container.passwordChangeRecovery.preserves(loaded.userId)) requireLogin("上次密码修改结果尚待确认，请重新登录核验")
                else if (loaded.hasPassword) showOldPassword() else showSms()
            } catch (error: Exception) {
                // Cancellation from onDestroy is rethrown so it is not shown as a connection
                // error.
                if (error is CancellationException) throw error
                val api = error as? ApiException
                // A 401 forces re-login; other API errors show the server message with a retry
                // action.
                if (api?.statusCode == 401) requireLogin("登录状态已失效，请重新登录")
                else page.showPage("修改密码", createAuthText(api?.message ?: "无法连接服务器，请重试", 16f, R.color.secondary_text), bottomActions = listOf(DetailPageBottomAction("重试", ::loadStatus)), onBack = ::finish)
            }
        }
    }

    private fun showOldPassword() {
        // Dropping the sms reference here is what makes submit take the old-password path.
        clearSecrets()
        page.showPage("修改密码", FocusedInputAwareScrollView(this).apply {
            addView(createAuthFormContainer(this@ChangePasswordActivity).apply {
                old = passwordField("原密码")
                password = passwordField("新密码")
                confirmation = passwordField("确认新密码")
                addView(createAuthText("修改后需重新登录，原业务记录和待核实的提交结果会保留。", 15f, R.color.secondary_text))
                for (field in listOfNotNull(old, password, confirmation)) addView(field, authFormItemParams(this@ChangePasswordActivity, 22))
                addView(createAuthLinkRow(this@ChangePasswordActivity, "忘记原密码？", "使用短信验证", ::showSms), authFormItemParams(this@ChangePasswordActivity, 20))
                feedback = createAuthText("", 14f, R.color.action_stop).also { addView(it, authFormItemParams(this@ChangePasswordActivity, 12)) }
            })
        }, bottomActions = formActions(), onBack = ::closePage)
    }

    private fun showSms() {
        // Switching forms mid-request would discard the fields the request depends on.
        if (busy) return
        clearSecrets()
        // The phone number comes from the loaded status and is made read-only by removing its key
        // listener, focus and clickability.
        val form = PhoneVerificationForm(this, actions, VerificationPurpose.PASSWORD_RESET, requireNotNull(status).phone, true).also {
            it.phone.inputView.apply {
                keyListener = null
                isFocusable = false
                isClickable = false
            }
        }
        sms = form
        // Back returns to the old-password form only if the account has a password and no request
        // is running.
        page.showPage("修改密码", form, bottomActions = formActions(), onBack = {
            if (status?.hasPassword == true && !busy) showOldPassword() else closePage()
        })
    }

    private fun formActions() = listOf(
        DetailPageBottomAction("取消", ::closePage, secondary = true),
        DetailPageBottomAction("确认", ::submit, primary = true),
    )

    private fun passwordField(label: String) = AuthFlatInput(this, label, "请输入$label", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).also {
        it.inputView.run {
            // Disabling state saving keeps the typed password out of the saved instance state, and
            // autofill is excluded.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
    }

    private fun submit() {
        if (busy || mustLogin) return
        val current = status ?: return
        // When the SMS form is showing, its fields are used; otherwise the old-password form's
        // fields are.
        val nextPassword = (sms?.password ?: password)?.inputView?.text.toString()
        val nextConfirmation = (sms?.confirmation ?: confirmation)?.inputView?.text.toString()
        if (!validEmployeePassword(nextPassword, nextConfirmation)) return showError("密码须为8～128个字符，且两次输入一致")
        // With an SMS form showing, an unverified form stops the submit here. Without one, the
        // result is null, which selects the old-password method.
        val verifiedSms = sms?.verifiedInput() ?: if (sms != null) return else null
        val oldPassword = old?.inputView?.text?.toString().orEmpty()
        if (sms == null && oldPassword.isEmpty()) return showError("请输入原密码")
        busy = true
        sms?.setBusy(true)
        // The fields stay disabled until the finally block re-enables them.
        for (field in listOfNotNull(old, password, confirmation)) field.inputView.isEnabled = false
        scope.launch {
            // Set once the pending change is recorded; failures after that may have reached the server.
            var persisted = false
            try {
                // The verified pair is exchanged for a verification token before the change
                // request is built.
                val proofToken = verifiedSms?.let {
                    container.sessionRepository.verificationProof(it.first, "PASSWORD_RESET", it.second).verificationToken
                }
                // A fresh UUID is generated on each submit; the field the chosen method does not
                // use is sent as an empty string.
                val request = CurrentPasswordChange(
                    if (verifiedSms == null) "OLD_PASSWORD" else "SMS", nextPassword, nextConfirmation, UUID.randomUUID().toString(),
                    oldPassword, proofToken.orEmpty(),
                )
                // Marking before the call means that if the app dies or the network fails
                // mid-request, loadStatus later finds the mark and forces re-login.
                container.passwordChangeRecovery.mark(current.userId)
                persisted = true
                // A response with changed set to false throws a non-API exception, which is
                // treated as an unknown outcome.
                check(container.employeeAccountApi.changePassword(request).changed)
                requireLogin("密码修改成功，请使用新密码重新登录。原业务记录和待核实的提交结果已保留。")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                val api = error as? ApiException
                // Only a 4xx other than 401 and without the stale code proves the server rejected
                // the change. For example, a 400 after marking clears the mark and shows the
                // error, while a 500 or a dropped connection forces re-login. Failures before
                // marking, such as the token exchange, always just show the error.
                val definitive = api?.statusCode in 400..499 && api?.statusCode != 401 && api?.code != "PASSWORD_CHANGE_STALE"
                if (persisted && !definitive) requireLogin("密码修改结果尚待确认，请重新登录核验。原业务记录和待核实的提交结果已保留。")
                else {
                    if (persisted) container.passwordChangeRecovery.clear(current.userId)
                    showError(api?.message ?: "无法连接服务器，请联网后重试")
                }
            } finally {
                // Also runs after requireLogin has nulled the fields, in which case the list is
                // empty and nothing is re-enabled.
                busy = false
                sms?.setBusy(false)
                for (field in listOfNotNull(old, password, confirmation)) field.inputView.isEnabled = true
            }
        }
    }

    /**
     * Credentials are invalidated while business data is kept, and the resulting page offers only
     * the login action.
     */
    private fun requireLogin(message: String) {
        mustLogin = true
        clearSecrets()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(page.windowToken, 0)
        scope.launch {
            container.sessionRepository.invalidateCredentialsPreservingBusinessData()
            page.showPage("修改密码", createAuthPageScroll(this@ChangePasswordActivity).apply {
                addView(createAuthFormContainer(this@ChangePasswordActivity).apply { addView(createAuthText(message, 17f, R.color.primary_text)) })
            }, bottomActions = listOf(DetailPageBottomAction("重新登录", ::openLogin)), onBack = ::openLogin)
        }
    }

    private fun openLogin() {
        // CLEAR_TASK together with NEW_TASK empties the back stack, so the user cannot return to
        // this page.
        startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    private fun closePage() {
        // While a request is running and no login is required, back does nothing.
        if (mustLogin) openLogin() else if (!busy) finish()
    }
    /**
     * Errors go to the SMS form when it is showing, otherwise to the feedback text.
     */
    private fun showError(message: String) = sms?.showError(message) ?: run { feedback?.text = message }
    /**
     * Field text is cleared before the references are dropped, so the old views do not keep the
     * secrets.
     */
    private fun clearSecrets() { sms?.clearSecrets(); sms = null; listOfNotNull(old, password, confirmation).forEach { it.inputView.text?.clear() }; old = null; password = null; confirmation = null; feedback = null }
    @Deprecated("Activity back compatibility")
    override fun onBackPressed() = closePage()
    /**
     * The scope is cancelled before the coordinator is closed, so no running coroutine can still
     * use it.
     */
    override fun onDestroy() { backNavigation.unregister(); clearSecrets(); scope.cancel(); actions.close(); dialog.dismiss(); super.onDestroy() }
}
