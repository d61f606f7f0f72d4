/*
 * Builds a full-screen vertical page that either lets an employee enter and confirm a new password
 * or explains why access is blocked, offering retry, support and back-to-login actions. The
 * constructor puts together the header, a scrollable form, two bottom button rows and two inset
 * spacer views, then shows a loading state. Callers switch modes through render and use setBusy,
 * showError and clearPasswords while a submit or refresh is running. Inset callbacks store their
 * values in fields, and applySafeArea reapplies them whenever the layout changes. Typed passwords
 * leave the view only through the submit callback.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

/** 职工访问页：设置密码，或显示当前不可进入的状态。 */
class EmployeeAccessPageView(
    context: Context,
    private val submit: (String, String) -> Unit,
    refresh: () -> Unit,
    returnLogin: () -> Unit,
    contactSupport: () -> Unit,
    private val onBack: () -> Unit = {},
    private val onPasswordStyleChanged: (Boolean) -> Unit = {},
    skipPassword: () -> Unit = {}
) : LinearLayout(context) {
    private val topSafeArea = View(context).apply { setBackgroundColor(context.getColor(R.color.delivery_header_background)) }
    private val header = PageTitleBar(context).apply { showDetailTitle(context.getString(R.string.employee_password_title), onBack = onBack) }
    private val bottomSafeArea = View(context).apply { setBackgroundColor(context.getColor(R.color.delivery_header_background)) }
    private val scroll = createAuthPageScroll(context)
    private val form = createAuthFormContainer(context)
    private val intro = createAuthText(context, context.getString(R.string.employee_password_intro), 22f, R.color.delivery_control_navy, bold = true)
    private val identity = createAuthText(context, "", 16f, R.color.secondary_text)
    private val message = createAuthText(context, "", 16f, R.color.secondary_text)
    private val password = passwordField(R.string.employee_password_label, R.string.employee_password_input_hint)
    private val confirmation = passwordField(R.string.employee_password_confirm, R.string.employee_password_confirmation_hint)
    private val skip = DetailPageBottomButton(
        context,
        DetailPageBottomAction(context.getString(R.string.employee_password_skip), skipPassword, false, secondary = true)
    )
    private val save = DetailPageBottomButton(
        context,
        DetailPageBottomAction(context.getString(R.string.employee_password_continue), {
            // Both fields are read when save is clicked and passed on unchanged; comparing or
            // validating them is left to submit's owner.
            submit(password.inputView.text.toString(), confirmation.inputView.text.toString())
        }, primary = true)
    )
    private val actions = LinearLayout(context).apply {
        orientation = HORIZONTAL
        // Each button has zero width and weight 1, so skip and save split the row evenly.
        listOf(skip, save).forEach { addView(it, LinearLayout.LayoutParams(0, dp(this@apply, 54), 1f)) }
    }
    private val retry = DetailPageBottomButton(
        context,
        DetailPageBottomAction(context.getString(R.string.employee_access_retry), refresh, primary = true)
    )
    private val accessLinks = AuthInlineLinksRow(
        context,
        actions = listOf("联系客服" to contactSupport, "返回登录" to returnLogin)
    )
    // Holds the previous mode so render can detect a switch out of password mode.
    private var showingPassword = false
    private var safeLeft = 0
    private var safeTop = 0
    private var safeRight = 0
    // The bottom inset arrives through a separate callback from left/top/right, so it is stored on
    // its own.
    private var detailBottom = 0

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.card_background))
        // Spacer heights start at zero and are sized later from window insets by applySafeArea.
        addView(topSafeArea, LayoutParams(-1, 0))
        addView(header, LayoutParams(-1, dp(this, 58)))
        scroll.addView(form)
        // Zero height with weight 1 lets the scroll fill all space between the header and the
        // bottom rows.
        addView(scroll, LayoutParams(-1, 0, 1f))
        addView(actions, LayoutParams(-1, dp(this, 54)))
        addView(retry, LayoutParams(-1, dp(this, 54)))
        addView(bottomSafeArea, LayoutParams(-1, 0))
        listOf(
            intro,
            identity,
            message,
            password,
            confirmation,
            accessLinks
        ).forEach {
            val params = authFormItemParams(context, 20)
            // The intro is the first form item, so it drops the top margin that every other item
            // keeps.
            if (it === intro) params.topMargin = 0
            form.addView(it, params)
        }
        scroll.keepFocusedInputVisible(password)
        scroll.keepFocusedInputVisible(confirmation)
        password.setImeAction(EditorInfo.IME_ACTION_NEXT)
        password.inputView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                confirmation.focusInput()
                true
            } else {
                false
            }
        }
        confirmation.setImeAction(EditorInfo.IME_ACTION_DONE)
        confirmation.inputView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done submits only while save is enabled, so the keyboard cannot bypass setBusy.
                // The action is consumed in either case.
                if (save.isEnabled) save.performClick()
                true
            } else {
                false
            }
        }
        // The first lambda receives the bottom inset and the second receives left/top/right; both
        // reapply the layout at once.
        observeAuthSafeInsets({ _, bottom ->
            detailBottom = bottom
            applySafeArea()
        }) { left, top, right, _ ->
            safeLeft = left
            safeTop = top
            safeRight = right
            applySafeArea()
        }
        // Starts in blocked mode with no identity line, so retry and links show until the first
        // real render.
        render(false, "", context.getString(R.string.employee_access_loading))
    }

    /** 按是否需要设置密码切换标题、文案和各控件的可见性。 */
    fun render(needsPassword: Boolean, identityText: String, notice: String, status: String = "") {
        // Typed passwords are wiped only on a switch from password mode to blocked mode, so hidden
        // fields keep no secrets. Staying in password mode keeps the input.
        if (showingPassword && !needsPassword) {
            password.inputView.text.clear()
            confirmation.inputView.text.clear()
        }
        showingPassword = needsPassword
        header.showDetailTitle(context.getString(if (needsPassword) R.string.employee_password_title else R.string.employee_access_title), onBack = onBack)
        intro.visibility = VISIBLE
        // In blocked mode the status codes ON_LEAVE, LEAVE_PENDING and NOT_ARRIVED each pick a
        // fixed message. Any other value, including the default empty string, falls back to the
        // generic not-enterable message.
        intro.text = if (needsPassword) {
            context.getString(R.string.employee_password_intro)
        } else when (status) {
            "ON_LEAVE" -> "\u5f53\u524d\u4f11\u5047\u4e2d"
            "LEAVE_PENDING" -> "\u5f85\u4f11\u5047\uff0c\u7b49\u5f85\u8fdb\u7a0b\u5ba1\u6838"
            "NOT_ARRIVED" -> "\u5f53\u524d\u4f11\u606f\u4e2d"
            else -> "\u5f53\u524d\u6682\u4e0d\u53ef\u8fdb\u5165"
        }
        intro.gravity = if (needsPassword) Gravity.START else Gravity.CENTER
        identity.gravity = if (needsPassword) Gravity.START else Gravity.CENTER
        message.gravity = if (needsPassword) Gravity.START else Gravity.CENTER
        identity.text = identityText
        // A blank identity, such as "  ", hides the line so it takes no space.
        identity.visibility = if (identityText.isBlank()) GONE else VISIBLE
        message.text = notice
        // Password mode shows the fields and the skip/save row, while blocked mode shows the links
        // and retry, so only one bottom row is ever visible.
        listOf(password, confirmation, actions).forEach { it.visibility = if (needsPassword) VISIBLE else GONE }
        accessLinks.visibility = if (needsPassword) GONE else VISIBLE
        retry.visibility = if (needsPassword) GONE else VISIBLE
        onPasswordStyleChanged(true)
        applySafeArea()
    }

    /** 忙碌时禁用底部按钮和“返回登录”入口。 */
    fun setBusy(busy: Boolean) {
        listOf(skip, save, retry).forEach {
            it.isEnabled = !busy
            it.alpha = if (busy) 0.6f else 1f
        }
        // The link is found by its label, which must match the label given to accessLinks; the
        // support link stays enabled.
        accessLinks.setActionEnabled("返回登录", !busy)
    }

    /** 显示错误文案；非密码态下同时改为不可进入提示。 */
    fun showError(notice: String) {
        message.text = notice
        // In password mode only the message changes, and the password intro stays.
        if (!showingPassword) {
            intro.text = "当前暂不可进入"
        }
    }

    /** 清空两个密码输入框。 */
    fun clearPasswords() {
        password.inputView.text.clear()
        confirmation.inputView.text.clear()
    }

    private fun applySafeArea() {
        // Only horizontal insets become padding; vertical insets size the coloured spacers so the
        // header and bottom colour extend under the system bars.
        setPadding(safeLeft, 0, safeRight, 0)
        updateAuthHeight(topSafeArea, safeTop)
        updateAuthHeight(bottomSafeArea, detailBottom)
        // With no bottom inset the spacer is removed from the layout entirely.
        bottomSafeArea.visibility = if (detailBottom <= 0) GONE else VISIBLE
    }

    private fun passwordField(label: Int, hint: Int) = AuthFlatInput(
        context,
        context.getString(label),
        context.getString(hint),
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    ).apply {
        // 默认遮盖，操作按钮切换明文显示。
        inputView.isSaveEnabled = false
        // Each field gets its own flag, captured by its action lambda, so the two fields toggle
        // independently.
        var visible = false
        setPasswordVisible(false)
        setAction(context.getString(R.string.employee_password_show)) {
            visible = !visible
            setPasswordVisible(visible)
            // The action label flips between show and hide to match the new state.
            updateActionLabel(
                context.getString(if (visible) R.string.employee_password_hide else R.string.employee_password_show)
            )
        }
    }
}
