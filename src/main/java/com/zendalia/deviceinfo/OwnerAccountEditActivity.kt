/*
 * A screen that lets a store owner either edit the active store's contact name and phone (when the
 * "contact" extra is true) or change the account's login phone number. For the phone change, the
 * owner proves identity with the current password or with an SMS code sent to the old number. load
 * pins the account and store ids and fetches the owner bootstrap, then showForm builds the form
 * for the current mode. Network steps are bracketed by checkCurrentScope, so a session or store
 * switch aborts the flow. The busy, sendingCode and completed flags gate user actions, and a
 * successful or uncertain phone change ends in requireLogin, which locks the page into a re-login
 * state.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.BootstrapPayload
import com.zendalia.deviceinfo.data.network.OwnerContactChange
import com.zendalia.deviceinfo.data.network.OwnerLoginPhoneChange
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.AuthFlatInput
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.FocusedInputAwareScrollView
import com.zendalia.deviceinfo.ui.authFormItemParams
import com.zendalia.deviceinfo.ui.bindVerificationResend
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

class OwnerAccountEditActivity : Activity() {
    /**
     * Read from the launching intent on every access; a missing extra means false, which selects
     * the login-phone change flow.
     */
    private val contactMode: Boolean get() = intent.getBooleanExtra("contact", false)
    private val container: AppContainer get() = appContainer()
    private val api get() = container.employeeAccountApi
    /**
     * Main.immediate keeps coroutine bodies on the UI thread, so they can touch views directly.
     * SupervisorJob keeps one failed launch from cancelling the others, and onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var page: DetailPageView
    /**
     * These fields are replaced on every showForm. In contact mode original and secret are never
     * assigned, and in phone mode contact is never assigned, so readers must tolerate null.
     */
    private var original: AuthFlatInput? = null
    private var target: AuthFlatInput? = null
    private var secret: AuthFlatInput? = null
    private var contact: AuthFlatInput? = null
    private var feedback: TextView? = null
    private var bootstrap: BootstrapPayload? = null
    /**
     * busy covers load and submissions, and sendingCode covers the SMS request. completed is set
     * once requireLogin commits to re-login; after that it blocks further submits and keeps inputs
     * disabled.
     */
    private var busy = false
    private var sendingCode = false
    private var completed = false
    /**
     * Empty until the first successful session read in load; afterwards these are the ids that
     * every checkCurrentScope call compares against. storeId is empty when the session has no
     * active store.
     */
    private var accountId = ""
    private var storeId = ""
    private var passwordMode = true
    /**
     * These carry typed text across toggleMode, because showForm recreates the inputs. In contact
     * mode targetDraft holds the store phone taken from the bootstrap.
     */
    private var originalDraft = ""
    private var targetDraft = ""
    /**
     * Back events are routed to closePage. The handler is registered in onCreate and unregistered
     * in onDestroy.
     */
    private val backNavigation = BackNavigationHandler(this, { true }) { closePage() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backNavigation.register()
        // FLAG_SECURE blocks screenshots and hides the window contents in recents while passwords
        // and codes are on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        page = DetailPageView(this).also { it.setBackgroundColor(getColor(R.color.delivery_header_background)); setContentView(it) }
        AuthDetailNavigationBarStyle(window).setActive(true)
        // Top and bottom insets become vertical padding and left and right insets become
        // horizontal padding; each callback keeps the other axis's existing padding.
        page.observeAuthSafeInsets(
            { top, bottom -> page.setPadding(page.paddingLeft, top, page.paddingRight, bottom) },
            { left, _, right, _ -> page.setPadding(left, page.paddingTop, right, page.paddingBottom) },
        )
        load()
    }

    internal fun load() {
        // Ignores a second load, for example from a repeated retry tap, while one is running.
        if (busy) return
        busy = true
        page.showPage(titleText(), createAuthText(this, "正在读取资料…", 16f, R.color.secondary_text)) { closePage() }
        scope.launch {
            try {
                val currentSession = container.sessionRepository.loadVerifiedSession()
                    ?: error("请重新登录")
                if (accountId.isEmpty()) {
                    // 首次进入时记录账号和店铺作用域，之后每一步都校验其未变化。
                    accountId = currentSession.userId
                    storeId = currentSession.activeStoreId.orEmpty()
                }
                // Scope checks run both before and after the bootstrap call, so a session change
                // during the request discards its result.
                checkCurrentScope()
                val loaded = api.ownerBootstrap()
                checkCurrentScope()
                // The payload must belong to the pinned user and store and must report owner
                // access; a missing accessContext counts as not owner. With no active store,
                // activeStore?.id is null, which never equals the string storeId, so the check
                // throws.
                if (loaded.user.id != accountId || loaded.activeStore?.id != storeId ||
                    !(loaded.accessContext?.isOwner ?: false)
                ) {
                    error("账号或店铺状态已变化，请返回后重新进入")
                }
                bootstrap = loaded
                // The contact phone is shown without its "+86" prefix, e.g. "+8613800138000"
                // becomes "13800138000".
                if (contactMode) targetDraft = requireNotNull(loaded.activeStore).contactPhone.digits()
                showForm()
            } catch (e: Exception) {
                // Cancellation is rethrown so that onDestroy's scope.cancel ends the coroutine
                // instead of drawing an error page.
                if (e is CancellationException) throw e
                page.showPage(
                    titleText(),
                    createAuthText(this@OwnerAccountEditActivity, e.message ?: "读取失败", 16f, R.color.secondary_text),
                    bottomActions = listOf(
                        DetailPageBottomAction("返回", { finish() }, false),
                        DetailPageBottomAction("重试", { load() }),
                    ),
                ) { closePage() }
            } finally {
                // Clears busy whether the form or the error page was shown, so the retry action
                // can call load again.
                busy = false
                setInputsEnabled(true)
            }
        }
    }

    private fun showForm() {
        // Reached only after load has stored the bootstrap; the error guards any call made before
        // that.
        val loaded = bootstrap ?: error("Required value was null.")
        // Each call builds a fresh view tree and replaces the page content, which is why typed
        // values must be saved to drafts beforehand.
        val scroll = FocusedInputAwareScrollView(this)
        val form = createAuthFormContainer(this)
        val feedbackText = createAuthText(this, "", 14f, R.color.action_stop).also { feedback = it }
        if (contactMode) {
            form.addView(createAuthText(this, loaded.activeStore?.name.orEmpty(), 15f, R.color.secondary_text))
            val contactInput = input("联系人姓名", InputType.TYPE_CLASS_TEXT).apply { inputView.setText(loaded.activeStore?.contactName) }
            contact = contactInput
            val contactPhone = input("联系电话", InputType.TYPE_CLASS_PHONE).apply { inputView.setText(targetDraft) }
            target = contactPhone
            listOf(
                contactInput,
                contactPhone,
                createAuthText(this, "用于店铺联系，不会更改登录账号或店铺权限。", 15f, R.color.secondary_text),
            ).forEach { form.addView(it, authFormItemParams(this, 22)) }
        } else {
            form.addView(createAuthText(this, "验证原手机号和当前账号后更换登录手机号", 15f, R.color.secondary_text))
            val oldInput = input("原手机号", InputType.TYPE_CLASS_PHONE).apply { inputView.setText(originalDraft) }
            original = oldInput
            val newInput = input("新手机号", InputType.TYPE_CLASS_PHONE).apply { inputView.setText(targetDraft) }
            target = newInput
            val proofInput = input(
                if (passwordMode) "当前登录密码" else "原手机号验证码",
                if (passwordMode) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_NUMBER,
            )
            secret = proofInput
            listOf(oldInput, newInput, proofInput).forEach { form.addView(it, authFormItemParams(this, 22)) }
            // In SMS mode the proof field gets a send action. bindVerificationResend receives the
            // shared challenge store and a getter for the current old-phone text, and the label it
            // reports is written back onto that action.
            if (!passwordMode) {
                proofInput.setAction("获取验证码") { sendCode() }
                requireNotNull(secret).bindVerificationResend(
                    { container.sessionRepository.verificationChallenges },
                    { original?.inputView?.text?.toString().orEmpty() },
                ) { text -> secret?.updateActionLabel(text) }
            }
            // In password mode the link row shows a forgot-password hint and switches to SMS. In
            // SMS mode the hint is empty and the link returns to password mode.
            listOf(
                createAuthText(this, "更换后请使用新手机号登录。店铺资料、员工和账目会保留。", 15f, R.color.secondary_text),
                createAuthLinkRow(
                    this,
                    if (passwordMode) "忘记密码？" else "",
                    if (passwordMode) "使用原手机号验证码" else "返回使用密码验证",
                ) { toggleMode() },
            ).forEach { form.addView(it, authFormItemParams(this, 22)) }
        }
        form.addView(feedbackText, authFormItemParams(this, 16))
        scroll.addView(form)
        page.showPage(
            titleText(),
            scroll,
            bottomActions = listOf(
                DetailPageBottomAction("返回", { finish() }, false, true),
                DetailPageBottomAction(
                    if (contactMode) "保存修改" else "确认更换",
                    { submit() },
                    primary = true,
                ),
            ),
        ) { closePage() }
    }

    /**
     * Each field gets "请输入" plus its label as placeholder. Turning off view state saving and
     * autofill keeps phone numbers and secrets out of saved instance state and away from autofill
     * services.
     */
    private fun input(label: String, type: Int): AuthFlatInput = AuthFlatInput(this, label, "请输入$label", type).also {
        it.inputView.isSaveEnabled = false
        it.inputView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        it.inputView.contentDescription = label
    }

    /**
     * Throws a user-facing message in any of these cases: the verified session is gone, its user
     * or active store differs from the pinned ids, or the activity is finishing or destroyed.
     * Callers let the exception fall into their catch blocks, which display it.
     */
    private suspend fun checkCurrentScope() {
        val currentSession = container.sessionRepository.loadVerifiedSession()
        if (currentSession == null || currentSession.userId != accountId ||
            currentSession.activeStoreId != storeId || isFinishing || isDestroyed
        ) {
            error("账号或店铺状态已变化，请重新进入")
        }
    }

    internal fun toggleMode() {
        // Ignored while a request or code send is running, so the form is never rebuilt
        // mid-request. The proof text is cleared rather than saved, so a password never carries
        // over into the code field or back.
        if (busy || sendingCode) return
        originalDraft = original?.inputView?.text?.toString().orEmpty()
        targetDraft = target?.inputView?.text?.toString().orEmpty()
        secret?.inputView?.text?.clear()
        passwordMode = !passwordMode
        showForm()
    }

    internal fun sendCode() {
        // Only SMS mode sends codes. The trimmed old number must equal the account phone with any
        // "+86" removed before anything is requested.
        if (busy || sendingCode || passwordMode) return
        val phone = original?.inputView?.text?.toString().orEmpty().trim()
        if (phone != bootstrap?.user?.phone.orEmpty().digits()) {
            showError("原手机号与当前账号不匹配", original)
            return
        }
        // Inputs stay disabled until the send finishes; the finally block restores them whether or
        // not it succeeded.
        sendingCode = true
        setInputsEnabled(false)
        scope.launch {
            try {
                checkCurrentScope()
                container.sessionRepository.requestVerificationCode(phone, "LOGIN_PHONE_OLD")
                checkCurrentScope()
                feedback?.text = "验证码已发送"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                showError(e.message ?: "验证码发送失败", null)
            } finally {
                sendingCode = false
                setInputsEnabled(true)
            }
        }
    }

    internal fun submit() {
        // completed blocks resubmission once a phone change has moved the page into the re-login
        // state.
        if (busy || sendingCode || completed) return
        if (contactMode) return saveContact()
        val oldPhone = original?.inputView?.text?.toString().orEmpty().trim()
        val newPhone = target?.inputView?.text?.toString().orEmpty().trim()
        val proof = secret?.inputView?.text?.toString().orEmpty()
        // Local checks run before anything is sent. For example, "13912345678" passes the pattern
        // (1, then 3–9, then nine more digits, 11 in all), while "12912345678" or a new number
        // equal to the old one is rejected.
        if (oldPhone != bootstrap?.user?.phone.orEmpty().digits()) return showError("原手机号与当前账号不匹配", original)
        if (!Regex("1[3-9][0-9]{9}").matches(newPhone) || newPhone == oldPhone) return showError("请输入与原号码不同的有效新手机号", target)
        if (passwordMode && proof.isEmpty()) return showError("请输入当前登录密码", secret)
        // In SMS mode the code is checked against the locally held challenge for this phone and
        // purpose before any network call.
        if (!passwordMode && !container.sessionRepository.verificationChallenges
                .validCode(oldPhone, "LOGIN_PHONE_OLD", proof)
        ) return showError("请获取并输入原手机号验证码", secret)
        busy = true
        setInputsEnabled(false)
        scope.launch {
            // One id per submission; the catch block reuses it to ask for the result of this exact
            // change.
            val requestId = UUID.randomUUID().toString()
            // Captured before the change so that requireLogin can compare it with a fresh token.
            var requestToken = ""
            // Becomes true just before the change request is sent. It separates failures that
            // surely happened before sending from ones where the change may already have been
            // applied.
            var markedRecovery = false
            try {
                checkCurrentScope()
                requestToken = api.ownerRequestToken()
                // Password mode sends the password with an empty proof token; SMS mode exchanges
                // the code for a verification token and sends an empty password.
                val proofToken = if (passwordMode) "" else {
                    container.sessionRepository.verificationProof(oldPhone, "LOGIN_PHONE_OLD", proof)
                        .verificationToken
                }
                checkCurrentScope()
                // The marker is written before the request, so an interrupted change leaves a
                // record for this account. It is cleared only when the failure is a definite
                // rejection.
                container.passwordChangeRecovery.mark(accountId)
                markedRecovery = true
                val result = api.changeLoginPhone(
                    OwnerLoginPhoneChange(
                        storeId,
                        oldPhone,
                        newPhone,
                        if (passwordMode) "PASSWORD" else "SMS",
                        requestId,
                        if (passwordMode) proof else "",
                        proofToken,
                    ),
                )
                // A response reporting no change becomes an exception and takes the same catch
                // path as any other failure.
                if (!result.changed) error("Check failed.")
                requireLogin("登录手机号已更换，请使用新手机号重新登录。", requestToken)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A 4xx status other than 401, 403, 408 and 429 counts as a definite rejection:
                // e.g. 400 or 409 clears the marker and shows the message. A 401, a 429, a 5xx, or
                // a non-API exception after marking is treated as an unknown outcome.
                val apiError = e as? ApiException
                val definite = apiError != null && apiError.statusCode in 400..499 &&
                    apiError.statusCode !in listOf(401, 403, 408, 429)
                if (!markedRecovery || definite) {
                    // 请求尚未发出或已被明确拒绝：撤销恢复标记并提示错误。
                    if (markedRecovery) container.passwordChangeRecovery.clear(accountId)
                    showError(e.message ?: "请求失败，请重试", null)
                } else {
                    // 结果未知时查询换号结果，无论结果如何都要求重新登录。
                    val result = runCatching { api.loginPhoneResult(requestId, requestToken) }.getOrNull()
                    // If the lookup throws, the result is null and the user sees the
                    // still-unconfirmed message.
                    requireLogin(
                        if (result?.changed == true) "登录手机号已更换，请使用新手机号重新登录。"
                        else "换号结果尚待确认，请重新登录核验；请先尝试新手机号。",
                        requestToken,
                    )
                }
            } finally {
                // Once completed is set, the inputs stay disabled on the re-login page.
                busy = false
                setInputsEnabled(!completed)
            }
        }
    }

    private fun saveContact() {
        // Does nothing when no store has been loaded.
        val current = bootstrap?.activeStore ?: return
        val name = contact?.inputView?.text?.toString().orEmpty().trim()
        val phone = target?.inputView?.text?.toString().orEmpty().trim()
        // Length is counted in code points, so a single emoji counts as 1, not 2; a name that is
        // blank after trimming counts 0 and fails.
        if (name.codePointCount(0, name.length) !in 1..64) {
            return showError("联系人姓名须为1～64个字符", contact)
        }
        if (!Regex("1[3-9][0-9]{9}").matches(phone)) {
            return showError("请输入正确的联系电话", target)
        }
        busy = true
        setInputsEnabled(false)
        scope.launch {
            try {
                checkCurrentScope()
                // The previously loaded name and phone are sent along with the new values, and
                // every save generates a fresh random id.
                val saved = api.saveOwnerContact(
                    OwnerContactChange(
                        storeId,
                        name,
                        phone,
                        current.contactName,
                        current.contactPhone,
                        UUID.randomUUID().toString(),
                    ),
                )
                checkCurrentScope()
                // A reply with a blank name or phone is reported as a failure.
                if (saved.contactName.isBlank() || saved.contactPhone.isBlank()) error("Check failed.")
                // The saved values replace the cached store, so the next save sends them as the
                // previous values.
                bootstrap = bootstrap?.copy(
                    activeStore = current.copy(
                        contactName = saved.contactName,
                        contactPhone = saved.contactPhone,
                    ),
                )
                contact?.inputView?.setText(saved.contactName)
                target?.inputView?.setText(saved.contactPhone.digits())
                feedback?.text = "联系人已保存"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                showError(e.message ?: "请求失败，请重试", null)
            } finally {
                busy = false
                setInputsEnabled(true)
            }
        }
    }

    private suspend fun requireLogin(message: String, originalToken: String) {
        // 凭据世代已变化时直接关闭页面，否则使本地凭据失效并要求重新登录。
        val currentToken = runCatching { api.ownerRequestToken() }.getOrNull()
        // If a fresh token is fetched and it differs from the one taken before the change, the
        // page only finishes. If the fetch fails, currentToken is null and the flow goes on to
        // invalidate credentials.
        if (currentToken != null && currentToken != originalToken) return finish()
        // From here on, completed routes closePage and back to login and makes submit return
        // early.
        completed = true; secret?.inputView?.text?.clear()
        // Local credentials are invalidated before the message is shown, so openLogin is the only
        // way forward.
        container.sessionRepository.invalidateCredentialsPreservingBusinessData()
        val message = createAuthText(this, message, 17f, R.color.primary_text)
        page.showPage(
            "修改登录账号",
            createAuthPageScroll(this).also { it.addView(createAuthFormContainer(this).also { c -> c.addView(message) }) },
            bottomActions = listOf(DetailPageBottomAction("重新登录", { openLogin() })),
        ) { openLogin() }
    }

    /**
     * Clearing the task removes this activity and all earlier ones, so back cannot return to the
     * old session.
     */
    internal fun openLogin() { startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
    private fun showError(message: String, input: AuthFlatInput?) { feedback?.text = message; input?.focusInput() }
    private fun setInputsEnabled(enabled: Boolean) {
        listOf(original, target, secret, contact).forEach { it?.inputView?.isEnabled = enabled }
    }
    /**
     * The title follows the current mode, so the rebuild in toggleMode also updates it.
     */
    private fun titleText(): String = when {
        contactMode -> "修改联系人"
        passwordMode -> "修改登录账号"
        else -> "验证码修改账号"
    }
    /**
     * Only a leading "+86" is removed: "+8613800138000" becomes "13800138000", and a number
     * without the prefix is returned unchanged.
     */
    private fun String.digits(): String = removePrefix("+86")
    /**
     * Back does nothing while a request or code send is running. In SMS mode it returns to
     * password mode instead of leaving, and after completion it goes to login.
     */
    internal fun closePage() { if (completed) openLogin() else if (!busy && !sendingCode) { if (contactMode || passwordMode) finish() else toggleMode() } }
    @Deprecated("Activity back compatibility")
    override fun onBackPressed() { closePage() }
    /**
     * Clears the secret text and cancels the scope, which stops any request coroutine still
     * running.
     */
    override fun onDestroy() { backNavigation.unregister(); secret?.inputView?.text?.clear(); scope.cancel(); super.onDestroy() }
}
