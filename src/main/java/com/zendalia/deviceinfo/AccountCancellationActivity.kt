/*
 * Cancels (deletes) the account and follows the request afterwards. Opened from the account page,
 * it shows the cancellation notice built from the server preview (account, stores, work still
 * open), a reason, an optional note and the consent; submitting asks once more and sends the
 * request through AccountCancellationRepository. Opened from the login path, or once a request
 * exists, it shows the stored receipt: its state and dates, a status query (a retry for a submit
 * whose answer was lost), the support conversation of CancellationSupportCoordinator and the way
 * back to login. A receipt ends the local session, so leaving then goes to the login screen.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.zendalia.deviceinfo.data.local.AccountCancellationEntity
import com.zendalia.deviceinfo.data.network.AccountCancellationPreview
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.AuthFlatInput
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.FocusedInputAwareScrollView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.authFormItemParams
import com.zendalia.deviceinfo.ui.createAuthFormContainer
import com.zendalia.deviceinfo.ui.createAuthPageScroll
import com.zendalia.deviceinfo.ui.createAuthText
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The screen's state lives in receipt and busy. Once showReceipt sets receipt, it decides where
 * leaving goes. busy blocks a second request, a second submit and closing while one request is in
 * flight.
 */
class AccountCancellationActivity : Activity() {
    /**
     * Coroutines run on the main thread, so blocks in launchRequest can update views directly.
     * SupervisorJob keeps one failed launch from cancelling the scope, and onDestroy cancels the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The predicate is always true, so every back request is taken over and routed to
     * navigateBack.
     */
    private val backNavigation = BackNavigationHandler(this, { true }, ::navigateBack)
    private lateinit var page: DetailPageView
    private lateinit var dialog: ActionMessageDialog
    private lateinit var support: CancellationSupportCoordinator
    /**
     * A getter, so the repository is looked up from appContainer on each use instead of being
     * held.
     */
    private val repository get() = appContainer().accountCancellationRepository
    private var receipt: AccountCancellationEntity? = null
    private var busy = false
    /**
     * The form views are set only while the form is shown. showReceipt clears them, so
     * confirmSubmit and showError do nothing on a receipt page.
     */
    private var reasons: RadioGroup? = null
    private var detail: AuthFlatInput? = null
    private var consent: CheckBox? = null
    private var feedback: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backNavigation.register()
        page = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        dialog = ActionMessageDialog(this)
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        // Top and bottom insets change only the vertical padding, and left and right insets change
        // only the horizontal padding; each keeps the other pair as it is.
        page.observeAuthSafeInsets({ top, bottom ->
            page.setPadding(page.paddingLeft, top, page.paddingRight, bottom)
        }, { left, _, right, _ ->
            page.setPadding(left, page.paddingTop, right, page.paddingBottom)
        })
        // The coordinator is built before load so that navigateBack and onDestroy can always reach
        // it. Its receipt getter throws when no receipt is held, and its callback redraws the
        // receipt only if one exists.
        support = CancellationSupportCoordinator(this, page, repository, { requireNotNull(receipt) }) {
            receipt?.let(::showReceipt)
        }
        load()
    }

    private fun load() {
        // Receipt is still null here, so this page's back action simply finishes the activity.
        showText("正在读取注销状态…", listOf(DetailPageBottomAction("返回", ::closePage, secondary = true)))
        launchRequest {
            // A stored pending receipt wins over the form, so the preview is fetched only when no
            // receipt exists locally.
            val pending = repository.dao.pendingReceipt()
            if (pending != null) showReceipt(pending) else showForm(repository.preview())
        }
    }

    private fun showForm(preview: AccountCancellationPreview) {
        val form = createAuthFormContainer(this).apply {
            addView(createAuthText(getString(R.string.account_cancellation_agreement), 20f, R.color.delivery_control_navy, bold = true))
            addView(createAuthText(getString(R.string.account_cancellation_description), 15f, R.color.action_stop), authFormItemParams(this@AccountCancellationActivity, 10))
            val notice = buildList {
                // The name is appended in brackets only when it is not blank; a blank name leaves
                // just the phone.
                add("注销账号：${preview.phone}" + preview.name.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty())
                if (preview.stores.isNotEmpty()) add("一并注销的店铺：" + preview.stores.joinToString("、") { it.name })
                // Each count line appears only when its count is above zero. A preview with no
                // stores and all counts at zero yields only the account line.
                if (preview.runningTaskCount > 0) add("进行中的任务：${preview.runningTaskCount} 个")
                if (preview.pendingReviewCount > 0) add("待审核的记录：${preview.pendingReviewCount} 条")
                if (preview.unsettledPaymentCount > 0) add("未结清的款项：${preview.unsettledPaymentCount} 笔")
                if (preview.offlineSessionCount > 0) add("其他设备上的登录：${preview.offlineSessionCount} 个，提交后将一并退出")
            }
            addView(createAuthText(notice.joinToString("\n"), 15f, R.color.primary_text), authFormItemParams(this@AccountCancellationActivity, 14))
            addView(createAuthText("注销原因", 16f, R.color.primary_text, bold = true), authFormItemParams(this@AccountCancellationActivity, 22))
            reasons = RadioGroup(this@AccountCancellationActivity).apply {
                // One radio button is added per string in the reason array, and confirmSubmit
                // reads the chosen button back by its text.
                resources.getStringArray(R.array.account_cancellation_reasons).forEach { reason ->
                    addView(RadioButton(this@AccountCancellationActivity).apply {
                        text = reason
                        textSize = 15f
                        setTextColor(getColor(R.color.primary_text))
                    })
                }
            }.also { addView(it, authFormItemParams(this@AccountCancellationActivity, 6)) }
            detail = AuthFlatInput(this@AccountCancellationActivity, "补充说明", "选填，最多200字", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                .also { addView(it, authFormItemParams(this@AccountCancellationActivity, 16)) }
            consent = CheckBox(this@AccountCancellationActivity).apply {
                setText(R.string.account_cancellation_consent)
                setTextColor(getColor(R.color.primary_text))
            }.also { addView(it, authFormItemParams(this@AccountCancellationActivity, 16)) }
            feedback = createAuthText("", 14f, R.color.action_stop).also { addView(it, authFormItemParams(this@AccountCancellationActivity, 8)) }
        }
        page.showPage(
            getString(R.string.account_cancellation_title),
            FocusedInputAwareScrollView(this).apply { addView(form) },
            bottomActions = listOf(
                DetailPageBottomAction("取消", ::closePage, secondary = true),
                DetailPageBottomAction("申请注销", { confirmSubmit(preview) }, primary = true),
            ),
            onBack = ::closePage,
        )
    }

    private fun confirmSubmit(preview: AccountCancellationPreview) {
        // A tap while a request runs is ignored.
        if (busy) return
        // With nothing checked, checkedRadioButtonId is -1, the lookup finds no button and reason
        // becomes empty.
        val reason = reasons?.let { group ->
            group.findViewById<RadioButton>(group.checkedRadioButtonId)?.text?.toString()
        }.orEmpty()
        val note = detail?.inputView?.text?.toString().orEmpty()
        // Either a chosen reason or a non-blank note is enough; the submit is refused only when
        // both are missing. showError returns Unit, so it can be returned directly.
        if (reason.isEmpty() && note.isBlank()) return showError("请选择原因或填写说明")
        if (consent?.isChecked != true) return showError("请先阅读并同意注销须知")
        // Clears any earlier inline error before the confirmation dialog opens.
        showError("")
        dialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                title = getString(R.string.account_cancellation_title),
                message = getString(R.string.account_cancellation_description),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                confirmLabel = "确认注销",
                onConfirm = {
                    launchRequest(onFailure = ::showError) { showReceipt(repository.submit(preview, reason, note)) }
                },
            ),
        )
    }

    private fun showReceipt(row: AccountCancellationEntity) {
        // Setting receipt first makes closePage go to login from now on. Clearing the form views
        // stops later showError calls from writing into the discarded form.
        receipt = row
        reasons = null
        detail = null
        consent = null
        feedback = null
        // Any state other than the three named ones, including unknown values, is shown as a
        // completed cancellation.
        val state = when (row.state) {
            "SUBMITTING" -> "注销申请已提交，结果尚待确认，请查询申请状态。"
            "REQUESTED" -> "注销申请已受理，账号已冻结，期间不能登录和办理业务。"
            "RESTORED" -> "注销申请已撤回，账号已恢复，可以重新登录。"
            else -> "账号已注销。"
        }
        // listOfNotNull drops absent lines. The auth message appears only when non-blank, the
        // submit time only when not empty, and the effective time only when it is set and the
        // state is REQUESTED.
        val lines = listOfNotNull(
            intent.getStringExtra(SessionNavigation.EXTRA_AUTH_MESSAGE)?.takeIf { it.isNotBlank() },
            state,
            row.submittedAt.takeIf { it.isNotEmpty() }?.let { "申请时间：$it" },
            row.removableAt.takeIf { it.isNotEmpty() && row.state == "REQUESTED" }?.let { "注销生效时间：$it" },
        )
        // Only SUBMITTING and REQUESTED count as open. They get the query title action and the
        // support button, and the login button becomes secondary.
        val open = row.state == "SUBMITTING" || row.state == "REQUESTED"
        page.showPage(
            getString(R.string.account_cancellation_title),
            createAuthPageScroll(this).apply {
                addView(createAuthFormContainer(this@AccountCancellationActivity).apply {
                    addView(createAuthText(lines.joinToString("\n\n"), 16f, R.color.primary_text))
                })
            },
            titleActions = if (open) listOf(PageTitleAction(R.drawable.ic_action_refresh, android.R.color.white, "查询", ::query)) else emptyList(),
            bottomActions = buildList {
                // On a closed receipt, login is the only bottom action and is shown as primary.
                add(DetailPageBottomAction("返回登录", ::openLogin, secondary = open, primary = !open))
                if (open) add(DetailPageBottomAction("联系客服", support::show, primary = true))
            },
            onBack = ::closePage,
        )
    }

    private fun query() {
        // Without a receipt there is nothing to query.
        val row = receipt ?: return
        // Failures here open a warning dialog instead of replacing the page, so the receipt stays
        // on screen.
        launchRequest(onFailure = ::notice) {
            // A SUBMITTING row never got a confirmed answer, so it is sent again through retry;
            // every other open row is only queried.
            showReceipt(if (row.state == "SUBMITTING") repository.retry(row) else repository.query(row))
        }
    }

    /**
     * The default failure handler replaces the page with the error text and offers a retry of
     * load.
     */
    private fun launchRequest(onFailure: (String) -> Unit = ::showLoadError, block: suspend () -> Unit) {
        // A call while busy is dropped, not queued.
        if (busy) return
        busy = true
        scope.launch {
            try {
                block()
            } catch (error: Exception) {
                // Cancellation from scope.cancel in onDestroy is rethrown, so it ends the
                // coroutine instead of reporting an error on a destroyed page.
                if (error is CancellationException) throw error
                // The message is chosen as follows: an ApiException shows its own message, and a
                // network failure shows the network string. A state or argument exception shows
                // its message, or the unknown string when it has none. Anything else shows the
                // unknown string.
                onFailure(
                    when (error) {
                        is ApiException -> error.message
                        is ApiNetworkException -> getString(R.string.auth_network_error)
                        is IllegalStateException, is IllegalArgumentException -> error.message ?: getString(R.string.auth_unknown_error)
                        else -> getString(R.string.auth_unknown_error)
                    },
                )
            } finally {
                // Runs after success, failure and cancellation alike, so a thrown error never
                // leaves the screen locked.
                busy = false
            }
        }
    }

    private fun showLoadError(message: String) {
        showText(message, listOf(
            DetailPageBottomAction("返回", ::closePage, secondary = true),
            DetailPageBottomAction("重试", ::load, primary = true),
        ))
    }

    private fun showText(message: String, actions: List<DetailPageBottomAction>) {
        page.showPage(
            getString(R.string.account_cancellation_title),
            createAuthPageScroll(this).apply {
                addView(createAuthFormContainer(this@AccountCancellationActivity).apply {
                    addView(createAuthText(message, 16f, R.color.secondary_text))
                })
            },
            bottomActions = actions,
            onBack = ::closePage,
        )
    }

    private fun showError(message: String) {
        feedback?.text = message
    }

    private fun notice(message: String) {
        dialog.showMessage(ActionMessageDialogConfig(type = MessageType.WARNING, message = message, buttonSet = DialogButtonSet.CONFIRM))
    }

    private fun navigateBack() {
        // An open support conversation is closed first, so only a second back leaves the page.
        if (support.isOpen()) support.close() else closePage()
    }

    /** With a receipt the local session has ended, so leaving goes to login. */
    private fun closePage() {
        // Leaving is refused while a request runs, so a reply cannot arrive after the page has
        // closed.
        if (busy) return
        if (receipt != null) openLogin() else finish()
    }

    private fun openLogin() {
        // NEW_TASK together with CLEAR_TASK starts login in a cleared task, so back from the login
        // screen does not return to this page.
        startActivity(
            Intent(this, AuthActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
    }

    /**
     * Back presses on older platforms go through the same handler as the registered callback.
     */
    @Deprecated("Activity back compatibility")
    override fun onBackPressed() = backNavigation.handleBackRequest()

    /**
     * The back callback is unregistered and support is released before the scope is cancelled, so
     * no pending request resumes into a torn-down page. The dialog is dismissed before the
     * activity is destroyed.
     */
    override fun onDestroy() {
        backNavigation.unregister()
        support.release()
        scope.cancel()
        dialog.dismiss()
        super.onDestroy()
    }
}
