/*
 * Shows one completed purchase or delivery task from the business history on a detail page. Each
 * resume rebuilds the page: the session is refreshed and checked against the store and account in
 * the intent, the task is loaded with status "COMPLETED", and it is wrapped in a
 * RuntimeTaskDetailContent placed into the DetailPageView. Until that succeeds, notice fills the
 * page with a status card. The load, the 401/403 callback and onPause all share job and content;
 * onPause cancels the job, pauses the content and dismisses the receipt sheet.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.BusinessHistoryVisuals
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.PurchaseCompletedReceiptDetailSheet
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HistoryTaskDetailActivity : Activity() {
    private val kind: String?
        get() = intent.getStringExtra("kind")
    /**
     * Any kind other than "DELIVERY", including a missing extra, gets the purchase title; load
     * rejects such kinds anyway.
     */
    private val pageTitle: String
        get() = if (kind == "DELIVERY") "送货任务详情" else "进货任务详情"
    private lateinit var page: DetailPageView
    private lateinit var receiptSheet: PurchaseCompletedReceiptDetailSheet
    /**
     * The coroutines run on the UI thread and start at once when already there. The SupervisorJob
     * keeps one failed child from cancelling the scope, so later loads can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val back = BackNavigationHandler(this, { true }, ::finish)
    private var content: RuntimeTaskDetailContent? = null
    private var job: Job? = null

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        back.register()
        page = DetailPageView(this)
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        // Top and bottom insets become vertical padding, and left and right become horizontal
        // padding. Each callback keeps the other pair of paddings unchanged.
        page.observeAuthSafeInsets(
            { top, bottom -> page.setPadding(page.paddingLeft, top, page.paddingRight, bottom) },
            { left, _, right, _ -> page.setPadding(left, page.paddingTop, right, page.paddingBottom) },
        )
        receiptSheet = PurchaseCompletedReceiptDetailSheet(this) { _ -> }
    }

    override fun onResume() {
        super.onResume()
        // The task is read again on every resume, so returning to the page always shows fresh
        // data.
        load()
    }

    override fun onPause() {
        job?.cancel()
        content?.pause()
        receiptSheet.dismiss()
        super.onPause()
    }

    override fun onDestroy() {
        back.unregister()
        // The content receives this same scope, so cancelling it here also stops any work that the
        // content launched in it.
        scope.cancel()
        super.onDestroy()
    }

    private fun load() {
        // The earlier job and content are dropped first so that a stale load cannot install its
        // content over a newer one.
        job?.cancel()
        content?.pause()
        content = null
        notice("正在读取任务…", false)
        job = scope.launch {
            try {
                val container = appContainer(this@HistoryTaskDetailActivity)
                val access = container.sessionRepository.refreshAccess()
                // A missing "store" or "key" extra throws IllegalArgumentException. That error is
                // caught below and shows the retryable failure notice.
                val store = requireNotNull(intent.getStringExtra("store"))
                // The session must still belong to the owner of the store and account this page was opened for.
                if (access.activeStoreId != store ||
                    access.userId != intent.getStringExtra("account") ||
                    access.accessContext?.isOwner != true
                ) {
                    notice("账号或店铺已变化，请返回经营历史", false)
                    return@launch
                }
                val repository = container.storeRealtimeRepository.taskDetailPages(
                    storeId = store,
                    accountId = access.userId,
                    history = true,
                )
                val data = repository.load(requireNotNull(intent.getStringExtra("key")), "COMPLETED")
                // The intent's kind must be one of the two types and must match the loaded task.
                // For example, kind "PURCHASE" with a delivery task fails here.
                require(kind in setOf("PURCHASE", "DELIVERY") && data.taskType == kind)
                val taskContent = RuntimeTaskDetailContent(
                    context = this@HistoryTaskDetailActivity,
                    scope = scope,
                    repository = repository,
                    initial = data,
                    showMessage = { message, _ -> Toast.makeText(this@HistoryTaskDetailActivity, message, Toast.LENGTH_SHORT).show() },
                    showReceipt = { receiptSheet.showSheet(it) },
                    onHeader = {},
                    handleTerminalApiFailure = { error ->
                        if (error.statusCode !in setOf(401, 403)) {
                            false
                        } else {
                            content?.pause()
                            content = null
                            notice("任务访问权限已变化，请返回经营历史", false)
                            true
                        }
                    },
                    onRefreshState = page::showTaskRefreshState,
                    history = true,
                )
                // The field is set before the page shows so that onPause and the 401/403 path can
                // pause this content.
                content = taskContent
                page.showPage(
                    title = pageTitle,
                    titleActions = listOf(
                        PageTitleAction(R.drawable.ic_action_refresh, R.color.card_background, "刷新", taskContent::requestRefresh),
                    ),
                    content = taskContent.view,
                    bottomActions = actions(),
                    onOnlineRefresh = taskContent::refreshSilently,
                    onlineRefreshKeepsContent = true,
                    onBack = ::finish,
                )
            } catch (error: CancellationException) {
                // Rethrowing lets a cancelled load end quietly, without the failure notice.
                throw error
            } catch (error: Exception) {
                Log.w("HistoryTaskDetail", "Cannot open task detail", error)
                notice("任务详情读取失败，请重新读取", true)
            }
        }
    }

    /**
     * A new card is built on each call. The retry button calls load, which cancels any running job
     * before starting again.
     */
    private fun notice(message: String, retry: Boolean) {
        val visuals = BusinessHistoryVisuals(this)
        page.showPage(
            title = pageTitle,
            content = visuals.card().apply {
                addView(visuals.text(message))
                if (retry) {
                    addView(visuals.action("重新读取") { load() })
                }
            },
            bottomActions = actions(),
            onBack = ::finish,
        )
    }

    /**
     * Every state of the page shows this same single back action.
     */
    private fun actions(): List<DetailPageBottomAction> =
        listOf(
            DetailPageBottomAction(
                text = "返回",
                onClick = ::finish,
                secondary = true,
            ),
        )

}
