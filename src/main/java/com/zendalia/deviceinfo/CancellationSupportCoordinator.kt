/*
 * Runs a support conversation page tied to an account cancellation receipt: it loads the thread
 * from the repository, renders it into the detail page and sends replies from that page. show
 * starts a load; load and send both run through execute, which sets busy so only one request runs
 * at a time and turns failures into a status page or a warning dialog. A Pending record holds an
 * unconfirmed outgoing message with a random key and the thread version seen when it was written,
 * so a retry resends the same key and text until a later load shows it delivered.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.zendalia.deviceinfo.data.AccountCancellationRepository
import com.zendalia.deviceinfo.data.HelpRequestDetail
import com.zendalia.deviceinfo.data.HelpRequestSummary
import com.zendalia.deviceinfo.data.local.AccountCancellationEntity
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.HelpRequestDetailContentView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.createAuthFormContainer
import com.zendalia.deviceinfo.ui.createAuthPageScroll
import com.zendalia.deviceinfo.ui.createAuthText
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CancellationSupportCoordinator(
    private val context: Context,
    private val page: DetailPageView,
    private val repository: AccountCancellationRepository,
    private val receipt: () -> AccountCancellationEntity,
    private val onClosed: () -> Unit
) {
    /**
     * Main.immediate keeps every launched block on the main thread, so busy, pending and content
     * are only touched there and the blocks may update views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val dialog = ActionMessageDialog(context)
    private var content: HelpRequestDetailContentView? = null
    private var job: Job? = null
    private var pending: Pending? = null
    /**
     * Thread version from the last rendered summary, or 0 when there was none; send copies it into
     * a new Pending.
     */
    private var version = 0L
    /**
     * Set by execute and cleared in its finally block; load and send return early while it is
     * true, so taps during a request are dropped.
     */
    private var busy = false
    private var isOpen = false

    fun isOpen() = isOpen

    fun show() {
        isOpen = true
        load()
    }

    /**
     * busy is cleared here directly, so the page can load again even before the cancelled job's
     * finally block has run.
     */
    fun close() {
        job?.cancel()
        busy = false
        isOpen = false
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(page.windowToken, 0)
        onClosed()
    }

    /**
     * Dropping content and pending means the next render starts from the connecting state with no
     * queued message.
     */
    fun release() {
        scope.cancel()
        dialog.dismiss()
        content = null
        pending = null
    }

    private fun load() {
        if (busy) return
        // The draft is read before the request so that text typed so far survives the re-render.
        val draft = content?.replyDraft().orEmpty()
        if (content == null) showState("正在连接平台客服…")
        execute {
            val result = repository.support(receipt())
            // The pending message counts as delivered once the server returns a message with its key.
            val delivered = result?.messages?.any { it.messageKey == pending?.id } == true
            // Example: if the pending text "hi" is confirmed and the box still reads "hi", the box
            // is cleared; any other draft is kept.
            val preserved = if (delivered && draft == pending?.text) "" else draft
            if (delivered) pending = null
            render(result, preserved)
        }
    }

    private fun render(value: HelpRequestDetail?, draft: String = "") {
        // A null result resets version to 0 and shows a locally built open summary with no
        // messages, keyed by the receipt's request key.
        version = value?.summary?.version ?: 0L
        val now = Instant.now().toString()
        val detail = HelpRequestDetail(
            HelpRequestSummary(receipt().requestKey, "账号服务", "HELP", "请描述账号注销或恢复问题", null, null, null, "OPEN", 1, "", "USER", now, now),
            emptyList()
        )
        val view = HelpRequestDetailContentView(context, value ?: detail)
        view.restoreReplyDraft(draft)
        content = view
        // Only the status CLOSED hides the send action and makes back a secondary button; any
        // other status, including the placeholder's OPEN, keeps send.
        val closed = value?.summary?.status == "CLOSED"
        page.showPage(
            "联系客服",
            view,
            listOf(PageTitleAction(R.drawable.ic_action_refresh, android.R.color.white, "刷新", ::load)),
            buildList {
                add(
                    DetailPageBottomAction(
                        text = "返回",
                        onClick = ::close,
                        secondary = closed,
                        primary = !closed
                    )
                )
                if (!closed) {
                    add(
                        DetailPageBottomAction(
                            text = "发送",
                            onClick = ::send
                        )
                    )
                }
            },
            onBack = ::close
        )
    }

    private fun send() {
        if (busy) return
        val current = content?.collectReply() ?: return
        val existing = pending
        // Only one unconfirmed message is allowed: a different text while one is pending only
        // shows a warning, while the same text reuses the existing key and version.
        if (existing != null && existing.text != current) {
            notice("上一条消息尚未确认，请先刷新或重试原消息后再发送新内容")
            return
        }
        val stable = existing ?: Pending(
            id = UUID.randomUUID().toString(),
            text = current,
            version = version
        ).also { pending = it }
        execute {
            val result = repository.support(receipt(), stable.id, stable.text, stable.version)
            // Pending is cleared only after a successful call; render without a draft empties the
            // input box.
            pending = null
            render(result)
        }
    }

    private fun showState(message: String) {
        val container = createAuthFormContainer(context)
        container.addView(createAuthText(container.context, message, 16f, R.color.secondary_text))
        page.showPage(
            "联系客服",
            createAuthPageScroll(context).also { it.addView(container) },
            bottomActions = listOf(
                DetailPageBottomAction("返回", ::close, primary = true),
                DetailPageBottomAction("重试连接", ::load)
            ),
            onBack = ::close
        )
    }

    private fun execute(block: suspend () -> Unit) {
        busy = true
        job = scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val code = (error as? ApiException)?.code
                // A version conflict or a closed session drops pending, so the next send makes a
                // new key with the current version, while the typed text stays in the view.
                val reopened = code in setOf("HELP_REQUEST_VERSION_CONFLICT", "HELP_REQUEST_CLOSED")
                // An invalid receipt gets its own message; any other failure, including errors
                // that are not ApiException, gets the general one.
                val message = when (code) {
                    "CANCELLATION_RECEIPT_INVALID" -> "尚未核验注销申请，请返回注销状态，查询或重试成功后再联系客服"
                    else -> when {
                        reopened -> "客服会话已更新，请刷新后重试；输入内容已保留"
                        else -> "无法连接客服，请联网后重试；未确认的消息不会显示为已发送"
                    }
                }
                if (reopened) pending = null
                // Before any content exists, an error replaces the connecting state with a page
                // that offers a retry; after that, a dialog keeps the conversation visible.
                if (content == null) showState(message) else notice(message)
            } finally {
                if (job === coroutineContext[Job] || job?.isActive != true) busy = false
            }
        }
    }

    private fun notice(text: String) {
        dialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = text,
                buttonSet = DialogButtonSet.CONFIRM
            )
        )
    }

    /**
     * id is the message key that load matches against returned messages; version is the thread
     * version at first send.
     */
    private data class Pending(val id: String, val text: String, val version: Long)
}
