/*
 * Builds a scrollable phone-verification form: an 11-digit phone field, a code field with a
 * request action, and optionally a new password and its confirmation. Requesting a code validates
 * the number, checks the resend countdown from the handler's challenge store, then calls the
 * handler asynchronously. Each request gets a generation token so that late callbacks are dropped.
 * The host calls verifiedInput before submitting, setBusy around its own work, and clearSecrets to
 * wipe entered secrets and invalidate pending requests.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.auth.AuthUiResult
import com.zendalia.deviceinfo.auth.VerificationActionHandler
import com.zendalia.deviceinfo.auth.VerificationPurpose

internal class PhoneVerificationForm(
    context: Context,
    private val actions: VerificationActionHandler,
    private val purpose: VerificationPurpose,
    initialPhone: String,
    includePassword: Boolean,
    forgotPassword: (() -> Unit)? = null,
    contactSupport: (() -> Unit)? = null,
) : FocusedInputAwareScrollView(context) {
    private val form = createAuthFormContainer(context)
    val phone = AuthFlatInput(context, "手机号码", "请输入手机号码", InputType.TYPE_CLASS_PHONE)
    val code = AuthFlatInput(context, "验证码", "请输入验证码", InputType.TYPE_CLASS_NUMBER)
    val password = createPasswordField("新密码")
    val confirmation = createPasswordField("确认密码")
    private val feedback = createAuthText(context, "", 14f, R.color.secondary_text)
    /**
     * True while a code request is in flight; it blocks new requests, the forgot-password link and
     * verifiedInput.
     */
    private var requesting = false
    /**
     * Incremented by every request and by clearSecrets, so a callback only acts if no later
     * increment happened.
     */
    private var generation = 0
    private var enabledForSubmit = true

    init {
        setFillViewport(true)
        setBackgroundColor(context.getColor(R.color.card_background))
        addView(form)
        form.addView(createAuthText(context, if (includePassword) "验证手机号后设置新的登录密码" else "请先验证手机号，客服可据此联系您并找回咨询记录。验证不会注册或登录业务账号。", 16f, R.color.secondary_text))
        // Removing the +86 prefix lets a stored number such as +8613800138000 pass the 11-digit
        // check as 13800138000.
        phone.inputView.setText(initialPhone.removePrefix("+86"))
        listOf(phone, code).forEach { form.addView(it, authFormItemParams(context, 22)) }
        // The forgot-password link appears only for SUPPORT when a callback is given, and it does
        // nothing while busy or requesting.
        if (purpose == VerificationPurpose.SUPPORT && forgotPassword != null) {
            form.addView(
                AuthInlineLinksRow(
                    context,
                    "忘记密码？",
                    listOf("找回密码" to {
                        if (enabledForSubmit && !requesting) forgotPassword()
                    }),
                ),
                authFormItemParams(context, 18),
            )
        }
        if (includePassword) {
            listOf(password, confirmation).forEach { form.addView(it, authFormItemParams(context, 22)) }
        }
        form.addView(feedback, authFormItemParams(context, 16))
        if (contactSupport != null) {
            form.addView(createAuthLinkRow(context, "遇到问题？", "联系客服", contactSupport), authFormItemParams(context, 18))
        }
        code.setAction("获取验证码") { requestCode() }
        code.bindVerificationResend(actions::verificationChallenges, { phone.inputView.text.toString() }, code::updateActionLabel)
        // Disabling state saving keeps typed codes and passwords out of the saved view state.
        listOf(phone, code, password, confirmation).forEach { it.inputView.isSaveEnabled = false; it.setImeAction(EditorInfo.IME_ACTION_NEXT) }
    }

    private fun requestCode() {
        if (requesting || !enabledForSubmit) return
        val account = phone.inputView.text.toString().trim()
        // The number must be 1 followed by ten digits; 13800138000 passes, while 1380013800 (ten
        // digits) focuses the phone field with an error.
        if (!account.matches(Regex("1[0-9]{10}"))) { phone.inputView.error = "请输入正确的手机号码"; phone.focusInput(); return }
        // With no challenge store, the remaining time counts as 0 and the request proceeds.
        if ((actions.verificationChallenges()?.remainingSeconds(account) ?: 0) > 0) {
            showError("请等待倒计时结束后重新获取验证码")
            return
        }
        requesting = true
        // The callback captures this token; if clearSecrets runs before the result arrives,
        // generation has moved on and the result is ignored.
        val token = ++generation
        feedback.text = "正在获取验证码…"
        actions.requestVerificationCode(account, purpose) { result ->
            // Ignore responses from requests superseded by a newer request or clearSecrets().
            if (token != generation) return@requestVerificationCode
            requesting = false
            when (result) {
                is AuthUiResult.Success -> { feedback.setTextColor(context.getColor(R.color.secondary_text)); feedback.text = result.value?.let { "开发测试验证码：${it}（未发送真实短信）" } ?: "验证码已发送，请查收"; code.focusInput() }
                is AuthUiResult.Failure -> showError(result.message)
            }
        }
    }

    /**
     * Returns the phone and code only when the phone is valid, a current challenge exists for it
     * and this purpose, and the code format is accepted; the password fields are not checked here.
     */
    fun verifiedInput(): Pair<String, String>? {
        if (requesting) return null
        val account = phone.inputView.text.toString().trim()
        val verificationCode = code.inputView.text.toString().trim()
        val challenges = actions.verificationChallenges()
        if (!account.matches(Regex("1[0-9]{10}"))) { phone.inputView.error = "请输入正确的手机号码"; phone.focusInput(); return null }
        if (challenges?.current(account, purpose.name) == null) { showError("请先获取当前手机号的验证码"); return null }
        if (!challenges.validCode(account, purpose.name, verificationCode)) { code.inputView.error = "验证码格式不正确"; code.focusInput(); return null }
        return account to verificationCode
    }

    /**
     * Only enabledForSubmit changes here; requesting is untouched, so an in-flight request still
     * completes.
     */
    fun setBusy(value: Boolean) {
        enabledForSubmit = !value
        listOf(phone, code, password, confirmation).forEach { it.inputView.isEnabled = !value }
    }

    fun showError(message: String) {
        feedback.text = message
        feedback.setTextColor(context.getColor(R.color.action_stop))
    }

    /**
     * Bumping generation also discards any pending code response, but requesting is not reset.
     */
    fun clearSecrets() {
        code.inputView.text.clear()
        password.inputView.text.clear()
        confirmation.inputView.text.clear()
        generation++
    }

    /**
     * Each field keeps its own visibility flag, toggled by its action button, and starts hidden.
     */
    private fun createPasswordField(label: String): AuthFlatInput = AuthFlatInput(context, label, "请输入8～128个字符", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).also { field ->
        var visible = false
        field.setPasswordVisible(false)
        field.setAction("显示") { visible = !visible; field.setPasswordVisible(visible); field.updateActionLabel(if (visible) "隐藏" else "显示") }
    }

}
