/*
 * Drives a full-screen page that shows today's completed processes for one store and, when an
 * entry is tapped, that process's ledger, all drawn through one DetailPageView. show loads the
 * list. Taps go through runProtectedOperation into loadLedger. Back from a ledger returns to the
 * cached list or reloads it, and back from the list dismisses the page. Every load shares loadJob,
 * so starting one cancels the previous one, and isOpen is rechecked after each suspending call so
 * that results arriving after dismissal are dropped. Failures go through handleLoadFailure, which
 * either hands terminal API errors to the host and closes, or shows a retry page with a warning.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.content.Intent

import com.zendalia.deviceinfo.data.StoreCompletedProcessListData
import com.zendalia.deviceinfo.data.StoreCompletedProcessRepository
import com.zendalia.deviceinfo.data.StoreCompletedProcessSummaryData
import com.zendalia.deviceinfo.data.StoreCompletedProcessType
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.BusinessOpeningCheckStatusView
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.StoreCompletedProcessLedgerPageView
import com.zendalia.deviceinfo.ui.StoreCompletedProcessesPageView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 今日已完工流程单页面控制器。
 * 负责主页加载已完工列表、点击流程单后加载流程账本，并区分列表页和账本页的返回语义。
 */
class StoreCompletedProcessPageCoordinator(
    private val context: Context,
    private val detailPageView: DetailPageView,
    private val repository: StoreCompletedProcessRepository,
    private val activeStoreId: String,
    /** 网络请求统一经由该保护入口执行。 */
    private val runProtectedOperation: (action: () -> Unit) -> Unit,
    /** 返回 true 表示终端错误已由外层处理，页面随即关闭。 */
    private val handleTerminalApiFailure: (error: ApiException) -> Boolean,
    /** 页面打开和关闭时通知外层。 */
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val showMessage: (message: String, type: MessageType) -> Unit
) {
    /**
     * 页面级协程作用域只绑定到今日已完工流程单页面，释放页面时取消。
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** 当前加载任务只属于今日已完工流程单相关页面。 */
    private var loadJob: Job? = null

    /** 记录页面是否已经打开。 */
    private var isOpen = false

    /** 缓存当前成功加载的流程列表，供账本页返回列表页时直接恢复。 */
    private var currentList: StoreCompletedProcessListData? = null

    /**
     * 打开今日已完工流程单主页。
     */
    fun show() {
        // Repeated show calls while open are ignored, so the host is not notified twice and no
        // second load starts.
        if (isOpen) return
        // isOpen must be set before loadProcesses, which returns immediately while it is false.
        isOpen = true
        onPageOpened()
        loadProcesses()
    }

    /**
     * 是否处于流程主页可见状态。
     */
    fun isPageOpen(): Boolean = isOpen

    /**
     * 关闭流程单页面并通知外层。
     */
    fun dismiss() {
        if (!isOpen) return
        // Cancelling first stops an in-flight list or ledger load from redrawing the page after it
        // has closed.
        loadJob?.cancel()
        // Clearing the cache stops a later back action from restoring a list fetched in an earlier
        // session.
        currentList = null
        isOpen = false
        detailPageView.dismissPage()
        onPageClosed()
    }

    /**
     * 释放页面，取消页面级协程。
     */
    fun release() {
        // Unlike dismiss, this neither hides the page nor calls onPageClosed. It only stops work
        // and cancels the scope, so coroutines launched afterwards never run.
        loadJob?.cancel()
        currentList = null
        isOpen = false
        scope.cancel()
    }

    /**
     * 加载今日已完工流程列表；未点击具体流程时不请求账本详情。
     */
    private fun loadProcesses() {
        if (!isOpen) return
        // Only one load runs at a time, so a ledger load still in flight is abandoned when the
        // list is requested.
        loadJob?.cancel()
        // Back on this loading screen closes the whole page, because there is no list to return to
        // yet.
        showLoadingPage(R.string.store_completed_process_loading, onBack = { dismiss() })
        loadJob = scope.launch {
            try {
                val processList = repository.loadToday(activeStoreId)
                // The page may have been dismissed while loadToday was suspended; in that case the
                // result is neither cached nor shown.
                if (isOpen) {
                    currentList = processList
                    showProcessList(processList)
                }
            } catch (error: Exception) {
                // Rethrowing keeps a loadJob.cancel() from turning into a failure page, since the
                // Exception catch would otherwise absorb the cancellation.
                if (error is CancellationException) throw error
                handleLoadFailure(
                    error = error,
                    fallbackMessageResId = R.string.store_completed_process_load_failed,
                    showFailurePage = { showListFailurePage() }
                )
            }
        }
    }

    /**
     * 加载指定流程的完整账本；加载前先取消当前加载任务并展示等待页。
     */
    private fun loadLedger(process: StoreCompletedProcessSummaryData) {
        if (!isOpen) return
        loadJob?.cancel()
        // The loading page already carries the ledger title for the tapped type, and its back
        // action returns to the list instead of closing.
        showLoadingPage(
            messageResId = R.string.store_completed_process_ledger_loading,
            onBack = { showCachedList() },
            title = ledgerTitle(process)
        )
        loadJob = scope.launch {
            try {
                val ledger = repository.loadLedger(
                    activeStoreId = activeStoreId,
                    taskKey = process.taskKey
                )
                if (isOpen) {
                    // The title and title actions come from the returned ledger.process, while
                    // refresh keeps the originally tapped summary, so every refresh asks for the
                    // same taskKey.
                    detailPageView.showPage(
                        title = ledgerTitle(ledger.process),
                        content = StoreCompletedProcessLedgerPageView(context, ledger),
                        titleActions = ledgerTitleActions(ledger.process),
                        bottomActions = listOf(listBackAction()),
                        onOnlineRefresh = { refreshCurrentLedger(process) },
                        onBack = { showCachedList() }
                    )
                }
            } catch (error: Exception) {
                // Same cancellation rule as the list load: only real failures reach
                // handleLoadFailure.
                if (error is CancellationException) throw error
                handleLoadFailure(
                    error = error,
                    fallbackMessageResId = R.string.store_completed_process_ledger_load_failed,
                    showFailurePage = { showLedgerFailurePage(process) }
                )
            }
        }
    }

    /**
     * 统一展示流程列表或账本页的加载等待态。
     */
    private fun showLoadingPage(
        messageResId: Int,
        onBack: () -> Unit,
        title: String = context.getString(R.string.store_completed_process_page_title)
    ) {
        // The back button and system back share one onBack, so on a loading screen both always
        // behave the same.
        detailPageView.showPage(
            title = title,
            content = BusinessOpeningCheckStatusView(
                context = context,
                messageRes = messageResId
            ),
            bottomActions = listOf(
                DetailPageBottomAction(
                    text = context.getString(R.string.action_back),
                    onClick = onBack,
                    primary = true
                )
            ),
            onBack = onBack
        )
    }

    /**
     * 展示流程单首页；底部只提供关闭按钮，支持刷新列表。
     */
    private fun showProcessList(processList: StoreCompletedProcessListData) {
        // Taps on an entry go through loadLedgerProtected, so ledger requests pass the host's
        // protection wrapper like every other network call.
        detailPageView.showPage(
            title = context.getString(R.string.store_completed_process_page_title),
            content = StoreCompletedProcessesPageView(
                context = context,
                processList = processList,
                onProcessClick = { process -> loadLedgerProtected(process) }
            ),
            bottomActions = listOf(closeAction()),
            onOnlineRefresh = ::refreshCurrentProcesses,
            onBack = ::dismiss
        )
    }

    /**
     * 重新请求今日流程列表；已有加载任务进行中时忽略。
     */
    private fun refreshCurrentProcesses() {
        // Unlike loadProcesses, a refresh never cancels a running load; it returns while loadJob
        // is active, for example during a ledger load, so pull-to-refresh cannot undo a
        // navigation. No loading page is shown, and the old list stays until the new one arrives.
        if (!isOpen || loadJob?.isActive == true) return
        loadJob = scope.launch {
            try {
                val processList = repository.loadToday(activeStoreId)
                if (isOpen) {
                    currentList = processList
                    showProcessList(processList)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // 刷新失败保留旧列表，用户仍可继续点击流程单。
            }
        }
    }

    /**
     * 重新请求同一条流程并重绘账本。
     */
    private fun refreshCurrentLedger(process: StoreCompletedProcessSummaryData) {
        // Same guard as the list refresh; the current ledger stays visible and is replaced only on
        // success.
        if (!isOpen || loadJob?.isActive == true) return
        loadJob = scope.launch {
            try {
                val ledger = repository.loadLedger(
                    activeStoreId = activeStoreId,
                    taskKey = process.taskKey
                )
                if (isOpen) {
                    // The page is rebuilt with the same callbacks as loadLedger, so the refreshed
                    // ledger keeps its refresh and back behaviour.
                    detailPageView.showPage(
                        title = ledgerTitle(ledger.process),
                        content = StoreCompletedProcessLedgerPageView(context, ledger),
                        titleActions = ledgerTitleActions(ledger.process),
                        bottomActions = listOf(listBackAction()),
                        onOnlineRefresh = { refreshCurrentLedger(process) },
                        onBack = { showCachedList() }
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // 刷新失败保留旧账本，用户仍可继续从账本返回列表。
            }
        }
    }

    private fun ledgerTitleActions(process: StoreCompletedProcessSummaryData): List<PageTitleAction> {
        // The refresh title action goes through loadLedger and therefore shows a loading page,
        // unlike pull-to-refresh, which keeps the old ledger on screen.
        return buildRuntimeTaskDetailTitleActions(
            activity = context,
            detailPageView = detailPageView,
            // 流程单里只预览任务单，不提供"直接完工"按钮。
            isOwn = false,
            refreshList = { runProtectedOperation { loadLedger(process) } },
            printTask = {
                // 流程单账本复用任务单打印页。
                runProtectedOperation {
                    // Printing opens TaskPrintActivity with the taskKey and the type's enum
                    // constant name, such as "DELIVERY", as extras.
                    context.startActivity(
                        Intent(context, TaskPrintActivity::class.java)
                            .putExtra("task.print.key", process.taskKey)
                            .putExtra("task.print.kind", process.type.name)
                    )
                }
            },
            printText = "\u6253\u5370\u8d26\u5355",
            openSmartRecoveryPalette = if (process.type == StoreCompletedProcessType.DELIVERY) {
                { SmartRecoveryActivity.open(context, process.taskKey) }
            } else {
                // Only delivery processes get a recovery action; purchase ledgers pass null.
                null
            }
        )
    }

    /**
     * 页面组件点击账本入口时统一进入网络保护。
     */
    private fun loadLedgerProtected(process: StoreCompletedProcessSummaryData) {
        // Every tap made inside the list component goes through here, so ledger loads started from
        // the list always pass the protection wrapper.
        runProtectedOperation {
            loadLedger(process)
        }
    }

    private fun showListFailurePage() {
        // Retry reruns loadProcesses through the protection wrapper, which shows the loading page
        // again; back closes the page.
        detailPageView.showPage(
            title = context.getString(R.string.store_completed_process_page_title),
            content = BusinessOpeningCheckStatusView(
                context = context,
                messageRes = R.string.store_completed_process_load_failed
            ),
            bottomActions = listOf(
                closeAction(),
                DetailPageBottomAction(
                    text = context.getString(R.string.business_opening_check_retry),
                    onClick = { runProtectedOperation(::loadProcesses) }
                )
            ),
            onBack = ::dismiss
        )
    }

    private fun showLedgerFailurePage(process: StoreCompletedProcessSummaryData) {
        // Retry reloads the same process, and back returns to the cached list, or reloads it when
        // nothing is cached.
        detailPageView.showPage(
            title = ledgerTitle(process),
            content = BusinessOpeningCheckStatusView(
                context = context,
                messageRes = R.string.store_completed_process_ledger_load_failed
            ),
            bottomActions = listOf(
                listBackAction(),
                DetailPageBottomAction(
                    text = context.getString(R.string.business_opening_check_retry),
                    onClick = { runProtectedOperation { loadLedger(process) } }
                )
            ),
            onBack = ::showCachedList
        )
    }

    private fun ledgerTitle(process: StoreCompletedProcessSummaryData): String {
        // The when has no else branch, so a new process type will not compile until it gets its
        // own title here.
        return when (process.type) {
            StoreCompletedProcessType.DELIVERY -> {
                context.getString(R.string.store_completed_process_delivery_ledger_page_title)
            }

            StoreCompletedProcessType.PURCHASE -> {
                context.getString(R.string.store_completed_process_purchase_ledger_page_title)
            }
        }
    }

    private fun handleLoadFailure(
        error: Exception,
        fallbackMessageResId: Int,
        showFailurePage: () -> Unit
    ) {
        // The terminal check runs before the isOpen check, so the host is notified even if the
        // page already closed; dismiss then does nothing because isOpen is false.
        if (error is ApiException && handleTerminalApiFailure(error)) {
            // 终端类错误已由外层处理，直接关闭页面。
            dismiss()
            return
        }
        // A non-terminal failure that arrives after dismissal shows nothing at all.
        if (!isOpen) return
        showFailurePage()
        // The server message is used only when it is non-blank. An ApiException with message "" or
        // any other exception type falls back to the given resource string.
        showMessage(
            (error as? ApiException)?.message?.takeIf { it.isNotBlank() }
                ?: context.getString(fallbackMessageResId),
            MessageType.WARNING
        )
    }

    private fun showCachedList() {
        // Cancelling here stops a running ledger load from replacing the list after the user has
        // gone back.
        loadJob?.cancel()
        val cachedList = currentList
        // When nothing is cached, the list is fetched again behind a loading page instead of
        // leaving the screen empty.
        if (cachedList != null) {
            showProcessList(cachedList)
        } else {
            loadProcesses()
        }
    }

    /** 今日已完工流程单主页的返回按钮直接关闭页面。 */
    private fun closeAction(): DetailPageBottomAction {
        return DetailPageBottomAction(
            text = context.getString(R.string.action_back),
            onClick = ::dismiss,
            primary = true
        )
    }

    /** 单张流程总账的返回语义是回到流程单主页。 */
    private fun listBackAction(): DetailPageBottomAction {
        return DetailPageBottomAction(
            text = context.getString(R.string.action_back),
            onClick = ::showCachedList,
            primary = true
        )
    }
}
