/*
 * Drives a support-conversation screen inside one DetailPageView, switching among a paged request
 * list, a new-request form and a request detail with a reply box. Every network call runs through
 * execute, which works on the main dispatcher and sets busy so that no second load or send can
 * start, then routes any failure either to onExpired or to a warning dialog. Writes keep the
 * unconfirmed SupportWriteRequest in pending, so a retry after a failure resends the same ids and
 * content. Callers start with show, forward the system back press to back, and call release when
 * the screen goes away.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zendalia.deviceinfo.data.HelpRequestDetail
import com.zendalia.deviceinfo.data.HelpRequestRepository
import com.zendalia.deviceinfo.data.HelpRequestSummary
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.AuthSupportApi
import com.zendalia.deviceinfo.data.network.SupportWriteRequest
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.HelpRequestDetailContentView
import com.zendalia.deviceinfo.ui.HelpRequestFormContentView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.createAuthFormContainer
import com.zendalia.deviceinfo.ui.createAuthLinkRow
import com.zendalia.deviceinfo.ui.createAuthPageScroll
import com.zendalia.deviceinfo.ui.createAuthText
import com.zendalia.deviceinfo.ui.dp
import com.zendalia.deviceinfo.ui.resolveSelectableBackground
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class SupportConversationCoordinator(
    private val context: Context,
    private val page: DetailPageView,
    private val api: AuthSupportApi,
    private val mapper: HelpRequestRepository,
    private val token: String?,
    private val account: Boolean,
    private val onClose: () -> Unit,
    private val onExpired: () -> Unit
) {
    /**
     * SupervisorJob keeps the scope usable after a child fails, and Main.immediate lets each block
     * build and show views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val dialog = ActionMessageDialog(context)
    /**
     * Holds "LIST", "CREATE" or "DETAIL". back only checks it against "LIST" to choose between
     * closing the screen and returning to the list.
     */
    private var state = "LIST"
    private val rows = mutableListOf<HelpRequestSummary>()
    private var detail: HelpRequestDetail? = null
    private var form: HelpRequestFormContentView? = null
    private var detailView: HelpRequestDetailContentView? = null
    /**
     * The write that was sent but not yet confirmed. Its ids and text are reused on retry, and it
     * is cleared on success, on a confirming detail load, on back or on a conflict or closed
     * error.
     */
    private var pending: SupportWriteRequest? = null
    /**
     * Set only by execute and cleared in its finally block or by back. Every entry point checks it
     * first.
     */
    private var busy = false
    private var job: Job? = null

    fun show() = loadList(false)

    fun back() {
        // Clearing busy right after cancelling lets the following loadList start even while the
        // old request is still unwinding.
        job?.cancel(); busy = false
        // Leaving the form or detail drops the unconfirmed write and reloads the list from offset
        // 0.
        if (state == "LIST") onClose() else { pending = null; loadList(false) }
    }

    /**
     * After the scope is cancelled, execute can still be called, but no new block will run.
     */
    fun release() { scope.cancel(); dialog.dismiss(); detailView = null; form = null; pending = null }

    private fun loadList(append: Boolean) {
        if (busy) return
        state = "LIST"
        if (!append) showLoading("正在加载咨询记录…", ::show)
        execute {
            // When appending, the offset is the number of rows already held. For example, after
            // one full page the call asks from offset 50, and the new rows are added below.
            val values = api.list(token, account, if (append) rows.size else 0).map(mapper::mapSummary)
            // The list is cleared only after the fetch succeeds, so a failed reload leaves the
            // earlier rows in memory.
            if (!append) rows.clear()
            rows += values
            val body = createAuthPageScroll(context); val root = createAuthFormContainer(context)
            body.addView(root)
            if (rows.isEmpty()) root.addView(createAuthText(context, "暂无咨询记录，您可以新建咨询说明遇到的问题。", 16f, R.color.secondary_text))
            rows.forEach { row ->
                root.addView(createAuthText(context, row.title, 18f, R.color.delivery_control_navy, true).apply {
                    setPadding(0, context.dp(16), 0, context.dp(8)); background = context.resolveSelectableBackground(); isClickable = true; isFocusable = true
                    setOnClickListener { loadDetail(row.requestKey) }
                })
                // The second line shows at most the first 80 characters of the last message,
                // followed by a status hint.
                root.addView(createAuthText(context, row.lastMessage.take(80) + "\n" + if (row.status == "CLOSED") "已关闭" else "点击查看与回复", 14f, R.color.secondary_text).apply {
                    setPadding(0, 0, 0, context.dp(16)); setOnClickListener { loadDetail(row.requestKey) }
                })
                root.addView(View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) }, LinearLayout.LayoutParams(-1, context.dp(1)))
            }
            // A full page means the server may hold more rows.
            if (values.size == 50) root.addView(createAuthLinkRow(context, "", "加载更多") { loadList(true) })
            page.showPage("咨询记录", body, listOf(refreshAction(::show)), listOf(backAction(::back), primary("新建咨询", ::newRequest)), onBack = ::back)
        }
    }

    private fun newRequest() {
        if (busy) return
        state = "CREATE"
        pending = null
        val value = HelpRequestFormContentView(context, "HELP")
        // The form is kept in a field so that sendNew can validate it later.
        form = value
        page.showPage("新建咨询", value, bottomActions = listOf(backAction(::back), primary("发送", ::sendNew)), onBack = ::back)
    }

    private fun sendNew() {
        if (busy) return
        // When validation yields null, nothing is sent.
        val request = form?.collectValidated() ?: return
        var current = pending
        // An unconfirmed request is retried unchanged so the server can recognise the duplicate.
        if (current != null && (current.title != request.title || current.content != request.content)) {
            notice("上一条咨询尚未确认，请重试原内容后再修改")
            return
        }
        // A first attempt gets two fresh UUIDs. A retry reuses the stored request, so both ids
        // stay the same.
        val built = current ?: SupportWriteRequest(UUID.randomUUID().toString(), UUID.randomUUID().toString(), request.title, request.content)
        pending = built
        execute {
            val value = mapper.mapDetail(api.write(built, true, token, account))
            // pending is cleared only after the write succeeds. A failure leaves it in place for
            // the next attempt.
            pending = null
            renderDetail(value, "")
        }
    }

    private fun loadDetail(key: String, draft: String = "") {
        if (busy) return
        state = "DETAIL"
        execute {
            val value = mapper.mapDetail(api.detail(key, token, account))
            // Once the server lists the pending message, it counts as delivered.
            val draftValue = if (value.messages.any { it.messageKey == pending?.messageId }) {
                // If the delivered text matches the draft after trimming, the draft is emptied so
                // the sent text does not reappear. For example, pending content "hi" and draft "hi
                // " give an empty box.
                if (pending?.content == draft.trim()) "" else draft
            } else draft
            // When the server does not list the message id, pending is kept, so the next send
            // resends it.
            if (value.messages.any { it.messageKey == pending?.messageId }) pending = null
            renderDetail(value, draftValue)
        }
    }

    private fun renderDetail(value: HelpRequestDetail, draft: String) {
        state = "DETAIL"; detail = value
        val view = HelpRequestDetailContentView(context, value); view.restoreReplyDraft(draft); detailView = view
        val closed = value.summary.status == "CLOSED"
        // Refresh passes the current reply draft, so typed text survives the reload.
        page.showPage("咨询详情", view, listOf(refreshAction { loadDetail(value.summary.requestKey, view.replyDraft()) }),
            if (closed) listOf(DetailPageBottomAction("返回", ::back)) else listOf(backAction(::back), primary("发送", ::sendReply)),
            onBack = ::back)
    }
    private fun sendReply() {
        if (busy) return
        val current = detail ?: return
        val content = detailView?.collectReply() ?: return
        // A new reply carries the request key and the version from the loaded detail. An
        // unconfirmed reply is reused as it is.
        val value = pending ?: SupportWriteRequest(current.summary.requestKey, UUID.randomUUID().toString(), content = content, expectedVersion = current.summary.version)
        // While a reply is unconfirmed, editing its text blocks sending until it is refreshed or
        // retried unchanged.
        if (value.content != content) {
            notice("上一条消息尚未确认，请先刷新或重试原消息")
            return
        }
        pending = value
        execute {
            val result = mapper.mapDetail(api.write(value, false, token, account))
            pending = null
            renderDetail(result, "")
        }
    }
    private fun backAction(action: () -> Unit) = DetailPageBottomAction("返回", action, false, secondary = true)
    private fun primary(label: String, action: () -> Unit) = DetailPageBottomAction(label, action, primary = true)
    private fun refreshAction(action: () -> Unit) = PageTitleAction(R.drawable.ic_action_refresh, android.R.color.white, "刷新", action)
    private fun showLoading(text: String, retry: () -> Unit) {
        val body = createAuthPageScroll(context); val root = createAuthFormContainer(context)
        root.addView(createAuthText(root.context, text, 16f, R.color.secondary_text)); body.addView(root)
        // The loading page always uses the list title, since only full list loads show it.
        page.showPage("咨询记录", body, bottomActions = listOf(backAction(::back), primary("重试", retry)), onBack = ::back)
    }
    private fun execute(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        job = scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so a job stopped by back ends without showing a
                // dialog.
                throw error
            } catch (error: Exception) {
                val apiError = error as? ApiException
                // A 401 status or a disabled account hands control to onExpired with no dialog,
                // and pending is left unchanged.
                if (apiError?.statusCode == 401 || apiError?.code == "ACCOUNT_DISABLED") onExpired()
                else {
                    // After these errors the unconfirmed write cannot succeed as it is, so it is
                    // dropped and the next send builds a fresh request.
                    if (apiError?.code in setOf("HELP_REQUEST_VERSION_CONFLICT", "HELP_REQUEST_CLOSED")) pending = null
                    // Errors that are not ApiException, or that have no message, fall back to a
                    // connection notice.
                    notice(apiError?.message ?: "无法连接客服，请联网后重试；尚未发送的内容已保留")
                }
            } finally { if (coroutineContext[Job]?.isCancelled != true) busy = false }
        }
    }
    private fun notice(message: String) {
        // Every notice is a warning that offers only a confirm button.
        dialog.showMessage(ActionMessageDialogConfig(MessageType.WARNING, message, DialogButtonSet.CONFIRM))
    }
}
