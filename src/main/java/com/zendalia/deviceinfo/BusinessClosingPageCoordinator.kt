/*
 * Runs the business-closing check and confirmation flow for one store. show resets the session and
 * calls loadData, which fetches the running process and its closing preview, then either shows the
 * check page or first asks the user to accept running tasks. Once the page is attached, the
 * store-record and employee timeline tabs load on their own; the employee result sets the
 * pending-review flag that, together with the preview, decides whether confirming is allowed. Late
 * async results are dropped by comparing generation counters (previewRequest, and timelineRequests
 * per tab) and the page instance, so every reload, submit or close bumps those counters first.
 * Submission is handed to the business coordinator, and handleCloseResult closes, reloads or
 * re-enables the page; finishPage is the shared teardown path.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.BusinessClosingTimelineChangedException
import com.zendalia.deviceinfo.data.BusinessClosingTimelineRepository
import com.zendalia.deviceinfo.data.StoreBusinessClosingPreviewData
import com.zendalia.deviceinfo.data.StoreProcessRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.BusinessClosingNextStep
import com.zendalia.deviceinfo.ui.BusinessClosingPageView
import com.zendalia.deviceinfo.ui.BusinessClosingRemarkResult
import com.zendalia.deviceinfo.ui.BusinessClosingTimelineItem
import com.zendalia.deviceinfo.ui.BusinessClosingTimelineState
import com.zendalia.deviceinfo.ui.BusinessClosingTimelineStatus
import com.zendalia.deviceinfo.ui.BusinessClosingTimelineTab
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NetworkConnectionProgressDialog
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.businessClosingNextStep
import com.zendalia.deviceinfo.ui.businessClosingPendingCount
import com.zendalia.deviceinfo.ui.businessClosingPendingItems
import com.zendalia.deviceinfo.ui.businessClosingPendingLabel
import com.zendalia.deviceinfo.ui.closingBusinessTimelineItem
import com.zendalia.deviceinfo.ui.closingEmployeeTimelineItem
import com.zendalia.deviceinfo.ui.statisticsTime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * runProtectedOperation wraps retries and submissions, and onPageOpened and onPageClosed are
 * called in pairs, driven by pageShown.
 */
internal class BusinessClosingPageCoordinator(
    private val context: Context,
    private val detailPageView: DetailPageView,
    private val processRepository: StoreProcessRepository,
    private val timelineRepository: BusinessClosingTimelineRepository,
    private val businessCoordinator: StoreBusinessProcessCoordinator,
    private val activeStoreId: String,
    private val runProtectedOperation: (() -> Unit) -> Unit,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val showMessage: (String, MessageType) -> Unit
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs the
     * launched bodies on the main thread, so their field updates happen on that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val messageDialog = ActionMessageDialog(context)
    private val progressDialog = NetworkConnectionProgressDialog(context)
    /**
     * Compared by identity (===) in timelineCurrent and requestSubmission. Every load builds a new
     * page, which makes results meant for an older page stale.
     */
    private var activePage: BusinessClosingPageView? = null
    private var activePreview: StoreBusinessClosingPreviewData? = null
    /**
     * Holds the process key from the first successful load of a session. A later load that sees a
     * different key throws BusinessClosingTimelineChangedException instead of switching processes.
     */
    private var businessKey: String? = null
    private var isOpen = false
    /**
     * Set while a preview is loading or after a timeline reports a change. It blocks confirmation
     * until showLoadedPage clears it.
     */
    private var needsRecheck = false
    /**
     * Derived from the employee tab and passed to businessClosingPendingItems, so it affects both
     * the notice and the confirm button.
     */
    private var timelinePendingReview = false
    /**
     * Generation counter for preview loads. loadData, finishPage and release all increment it, so
     * a preview that arrives afterwards is ignored.
     */
    private var previewRequest = 0
    private var operationJob: Job? = null
    private val timelineJobs = mutableMapOf<BusinessClosingTimelineTab, Job>()
    private val timelineRequests = mutableMapOf<BusinessClosingTimelineTab, Int>()
    private val states = mutableMapOf<BusinessClosingTimelineTab, BusinessClosingTimelineState>()
    /**
     * Remembers whether the last request for a tab was a reset, so a retry repeats the same kind
     * of load. A missing entry means reset.
     */
    private val failedReset = mutableMapOf<BusinessClosingTimelineTab, Boolean>()
    private var selectedTab = BusinessClosingTimelineTab.STORE
    private var scrollY = 0
    /**
     * Scroll positions are saved from the old page and restored onto each rebuilt page.
     */
    private var tabScrollY = emptyMap<BusinessClosingTimelineTab, Int>()
    private var draftRemark = ""
    /**
     * Full employee list from the last fetch; the tab state only holds a prefix of it, 50 items at
     * a time.
     */
    private var employeeItems = emptyList<BusinessClosingTimelineItem>()
    /**
     * Cursor for the next store-record page. Blank means there are no more pages.
     */
    private var recordCursor = ""
    private var submitting = false
    /**
     * True while detailPageView shows this flow's page. It gates onPageOpened and onPageClosed and
     * updates to the bottom actions.
     */
    private var pageShown = false

    /**
     * Does nothing if already open. Otherwise it clears per-session state, including businessKey,
     * so the next load can pin a new process.
     */
    fun show() {
        if (isOpen) return
        isOpen = true
        businessKey = null
        draftRemark = ""
        selectedTab = BusinessClosingTimelineTab.STORE
        scrollY = 0
        tabScrollY = emptyMap()
        states.clear()
        failedReset.clear()
        employeeItems = emptyList()
        recordCursor = ""
        needsRecheck = false
        timelinePendingReview = false
        loadData()
    }

    /**
     * Returns true whenever the flow was open, even while submitting, when requestClose only shows
     * a warning and keeps the page.
     */
    fun dismissIfOpen(): Boolean {
        if (!isOpen) return false
        requestClose()
        return true
    }

    /**
     * Unlike requestClose, tears down right away even during a submission.
     */
    fun hideForAccessChange() {
        if (isOpen) {
            finishPage()
        }
    }

    /**
     * Besides the finishPage-style cleanup, this cancels the scope, so coroutines launched from
     * this object afterwards will not run their bodies.
     */
    fun release() {
        isOpen = false
        previewRequest += 1
        cancelTimelineRequests()
        messageDialog.dismiss()
        progressDialog.dismiss()
        activePage = null
        scope.cancel()
    }

    /**
     * Ignored while a submission is in flight. A reload rebuilds the page, so the user's draft
     * remark, tab and scroll are captured first.
     */
    private fun loadData() {
        if (!isOpen || submitting) return
        // Values from the current page take priority; if no page exists yet, the saved values are
        // kept.
        draftRemark = activePage?.remarkDraft() ?: draftRemark
        selectedTab = activePage?.currentTimelineTab() ?: selectedTab
        scrollY = activePage?.scrollY ?: scrollY
        tabScrollY = activePage?.timelineScrollState() ?: tabScrollY
        // Earlier preview and timeline work is cancelled before the counter increments, so no
        // older job can render onto the rebuilt page.
        operationJob?.cancel()
        cancelTimelineRequests()
        val request = ++previewRequest
        activePage?.setSubmitting(true)
        // Confirmation stays disabled for the whole load, until showLoadedPage clears this flag.
        needsRecheck = true
        updateBottomActions()
        progressDialog.show(R.string.business_closing_loading)
        operationJob = scope.launch {
            try {
                val current = processRepository.current(activeStoreId)
                // No running process means nothing is left to close, so the page is closed and the
                // coordinator refreshes.
                val process = current?.process ?: run {
                    finishPage()
                    businessCoordinator.refresh()
                    return@launch
                }
                if (businessKey != null && businessKey != process.processKey) {
                    throw BusinessClosingTimelineChangedException()
                }
                businessKey = process.processKey
                val preview = processRepository.closingPreview(activeStoreId, process.id)
                // State may have changed during the suspension, so a closed flow or a newer
                // request drops this result.
                if (!isOpen || request != previewRequest) return@launch
                // The preview must belong to the pinned process, and that process must still be
                // RUNNING; anything else goes to the error dialog.
                if (preview.process.processKey != businessKey || preview.process.status != "RUNNING") {
                    throw BusinessClosingTimelineChangedException()
                }
                progressDialog.dismiss()
                // A BLOCKED result still shows the page; the blocking reason then reaches the user
                // through blockingMessage.
                when (businessClosingNextStep(preview.check)) {
                    BusinessClosingNextStep.SHOW_CHECK_PAGE -> showLoadedPage(preview)
                    BusinessClosingNextStep.BLOCKED -> showLoadedPage(preview)
                    BusinessClosingNextStep.CONFIRM_RUNNING_TASKS -> confirmRunningTasks(preview)
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so that a superseded or cancelled load is not reported
                // as a failure.
                if (error is CancellationException) throw error
                if (!isOpen || request != previewRequest) return@launch
                activePage?.setSubmitting(false)
                // If a page already exists, it stays visible but marked stale, and confirmation is
                // blocked through needsRecheck.
                activePage?.setClosingBlocker("数据尚未更新，请刷新重新核对")
                updateBottomActions()
                messageDialog.showMessage(
                    ActionMessageDialogConfig(
                        type = MessageType.WARNING,
                        message = errorMessage(error, context.getString(R.string.business_closing_load_failed)),
                        buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                        confirmLabel = context.getString(R.string.business_opening_check_retry),
                        onConfirm = { runProtectedOperation(::loadData) },
                        onCancel = ::finishPage
                    )
                )
            } finally {
                // Only the newest request hides the progress dialog, so an older job's finally
                // block cannot hide the dialog of a newer load.
                if (request == previewRequest) progressDialog.dismiss()
            }
        }
    }

    /**
     * Counts running tasks by type for the warning. For example, 2 DELIVERY tasks and 1 PURCHASE
     * task are formatted as 2 and 1. Confirming shows the page only if the flow is still open.
     */
    private fun confirmRunningTasks(preview: StoreBusinessClosingPreviewData) {
        messageDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(
                    R.string.business_closing_running_warning,
                    preview.check.runningTasks.count { it.taskType == "DELIVERY" },
                    preview.check.runningTasks.count { it.taskType == "PURCHASE" },
                    context.getString(R.string.business_closing_carryover_notice)
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                confirmLabel = context.getString(R.string.business_closing_continue),
                onConfirm = { if (isOpen) showLoadedPage(preview) },
                onCancel = ::finishPage
            )
        )
    }

    /**
     * The second lambda reloads a tab from the start, while the trailing lambda retries with the
     * reset mode of the request that failed.
     */
    private fun showLoadedPage(preview: StoreBusinessClosingPreviewData) {
        if (!isOpen) return
        // onPageOpened runs only for the first page of a session; later reloads replace the view
        // without calling it again.
        if (!pageShown) {
            pageShown = true
            onPageOpened()
        }
        activePreview = preview
        needsRecheck = false
        timelinePendingReview = false
        val page = BusinessClosingPageView(
            context, preview, draftRemark,
            { tab -> selectedTab = tab },
            { tab -> loadTimeline(tab, true) },
            ::loadMore
        ) { tab -> loadTimeline(tab, failedReset[tab] ?: true) }
        activePage = page
        // Cached tab states are rendered as loading, so the previous items stay visible while
        // fresh data is fetched.
        BusinessClosingTimelineTab.entries.forEach { tab ->
            page.renderTimeline(
                tab,
                (states[tab] ?: BusinessClosingTimelineState()).copy(loading = true, error = null)
            )
        }
        page.restoreTimelineScrollState(tabScrollY)
        page.restoreTimelinePosition(selectedTab, scrollY)
        updateClosingNotice(page)
        detailPageView.showPage(
            title = context.getString(R.string.business_closing_title),
            content = page,
            titleActions = listOf(
                PageTitleAction(
                    R.drawable.ic_action_refresh,
                    R.color.card_background,
                    "刷新",
                    ::loadData
                )
            ),
            bottomActions = bottomActions(),
            onOnlineRefresh = ::loadData,
            onBack = ::requestClose
        )
        // Runs after activePage is set and the page is attached, because loadTimeline returns
        // early without a page or businessKey.
        BusinessClosingTimelineTab.entries.forEach { tab -> loadTimeline(tab, true) }
    }

    /**
     * Cancels any earlier job for this tab and increments its counter, so only the newest request
     * for a tab can render.
     */
    private fun loadTimeline(tab: BusinessClosingTimelineTab, reset: Boolean) {
        val page = activePage ?: return
        val key = businessKey ?: return
        if (!isOpen || submitting) return
        timelineJobs.remove(tab)?.cancel()
        val request = (timelineRequests[tab] ?: 0) + 1
        timelineRequests[tab] = request
        failedReset[tab] = reset
        val previous = states[tab] ?: BusinessClosingTimelineState()
        render(tab, previous.copy(loading = true, error = null))
        timelineJobs[tab] = scope.launch {
            try {
                val state = if (tab == BusinessClosingTimelineTab.STORE) {
                    // A reset starts from an empty cursor; loading more continues from the saved
                    // recordCursor.
                    val cursor = if (reset) "" else recordCursor
                    val payload = timelineRepository.records(activeStoreId, key, cursor)
                    // Rejects a response whose non-blank nextCursor equals the cursor just sent.
                    // The IllegalArgumentException is handled by the catch below as an ordinary
                    // load error.
                    require(payload.nextCursor.isBlank() || payload.nextCursor != cursor)
                    // Checked before recordCursor changes, so a stale response cannot move the
                    // cursor.
                    if (!timelineCurrent(tab, request, page)) return@launch
                    val pageItems = payload.records.map { record ->
                        closingBusinessTimelineItem(record, payload.businessTimezone)
                    }
                    recordCursor = payload.nextCursor
                    // Without a reset, the new page is appended to the earlier items, and
                    // distinctBy keeps the first item with each key. For example, [a, b] plus [b,
                    // c] gives [a, b, c].
                    val items = ((if (reset) emptyList() else previous.items) + pageItems).distinctBy { it.key }
                    BusinessClosingTimelineState(
                        items = items,
                        nextAvailable = recordCursor.isNotBlank(),
                        caption = "本次营业 · 按时间倒序",
                        updatedAtText = statisticsTime(payload.snapshotAt, payload.businessTimezone),
                        total = payload.total
                    )
                } else {
                    // The employee tab always fetches the whole list, so the reset flag has no
                    // effect here.
                    val timeline = timelineRepository.employees(activeStoreId, key)
                    if (!timelineCurrent(tab, request, page)) return@launch
                    employeeItems = timeline.processes
                        .map { process ->
                            closingEmployeeTimelineItem(
                                process,
                                timeline.businessTimezone,
                                timeline.businessDate
                            )
                        }
                    timelinePendingReview = employeeItems.any {
                        it.status == BusinessClosingTimelineStatus.PENDING_REVIEW
                    }
                    BusinessClosingTimelineState(
                        items = employeeItems.take(50),
                        nextAvailable = employeeItems.size > 50,
                        caption = "${timeline.businessDate} 已审核及全部未完成 · 按开始时间倒序",
                        updatedAtText = statisticsTime(timeline.snapshotAt, timeline.businessTimezone),
                        total = employeeItems.size
                    )
                }
                if (!timelineCurrent(tab, request, page)) return@launch
                // After a success the remembered mode is cleared, so later retries fall back to a
                // reset.
                failedReset.remove(tab)
                render(tab, state)
                updateClosingNotice(page)
                updateBottomActions()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (!timelineCurrent(tab, request, page)) return@launch
                // A changed process blocks confirmation until the user refreshes, in addition to
                // the tab's error.
                if (error is BusinessClosingTimelineChangedException) {
                    needsRecheck = true
                    page.setClosingBlocker(error.message)
                    updateBottomActions()
                }
                // The earlier items are kept on failure, and only the loading flag and the error
                // text change.
                render(tab, previous.copy(loading = false, error = errorMessage(error, "流程暂时无法加载，请重试")))
            }
        }
    }

    /**
     * Does nothing while loading, when there is no next page, or while submitting. The store tab
     * fetches the next server page, while the employee tab reveals 50 more cached items. For
     * example, 120 items go 50 → 100 → 120, and the last step sets nextAvailable to false.
     */
    private fun loadMore(tab: BusinessClosingTimelineTab) {
        val current = states[tab] ?: return
        if (!isOpen || submitting || current.loading || !current.nextAvailable) return
        if (tab == BusinessClosingTimelineTab.STORE) {
            loadTimeline(tab, reset = false)
            return
        }
        val next = employeeItems.take(current.items.size + 50)
        render(tab, current.copy(items = next, nextAvailable = next.size < employeeItems.size))
    }

    /**
     * The state is cached even when no page exists, so showLoadedPage can show it on the next
     * page.
     */
    private fun render(tab: BusinessClosingTimelineTab, state: BusinessClosingTimelineState) {
        states[tab] = state
        activePage?.renderTimeline(tab, state)
    }

    /**
     * All four conditions must hold: flow open, not submitting, same page instance, and the newest
     * request for the tab.
     */
    private fun timelineCurrent(
        tab: BusinessClosingTimelineTab,
        request: Int,
        page: BusinessClosingPageView
    ) = isOpen && !submitting && activePage === page && timelineRequests[tab] == request

    /**
     * Incrementing the counters also drops any job that finishes without reaching a cancellation
     * point.
     */
    private fun cancelTimelineRequests() {
        BusinessClosingTimelineTab.entries.forEach { tab ->
            timelineRequests[tab] = (timelineRequests[tab] ?: 0) + 1
        }
        timelineJobs.values.forEach(Job::cancel)
        timelineJobs.clear()
    }

    /**
     * Cancel is disabled while submitting, and confirm also needs blockingMessage to return null.
     */
    private fun bottomActions(): List<DetailPageBottomAction> = listOf(
        DetailPageBottomAction(
            context.getString(R.string.action_cancel),
            ::requestClose,
            false,
            secondary = true,
            enabled = !submitting
        ),
        DetailPageBottomAction(
            text = context.getString(R.string.business_closing_confirm),
            onClick = ::requestSubmission,
            primary = true,
            enabled = !submitting && blockingMessage() == null
        )
    )

    /**
     * Bottom actions exist only while the page is shown, so calls made before then are skipped.
     */
    private fun updateBottomActions() {
        if (pageShown) detailPageView.showBottomActions(bottomActions())
    }

    /**
     * Checked in order: no preview yet, pending recheck, outstanding items, then missing inventory
     * or checkVersion. Null is the only result that allows confirmation.
     */
    private fun blockingMessage(): String? {
        val preview = activePreview ?: return "正在核对停业信息"
        if (needsRecheck) return "数据尚未更新，请使用页面右上角刷新重新核对"
        val items = businessClosingPendingItems(preview.check, timelinePendingReview)
        if (items.isNotEmpty()) {
            val message = items.joinToString("\n") { item ->
                if (item.key == "PENDING_REVIEW" && item.count != null) {
                    context.getString(R.string.business_closing_pending_review, item.count)
                } else if (item.count != null) {
                    context.getString(
                        R.string.business_closing_todo_count,
                        businessClosingPendingLabel(context, item.key),
                        item.count
                    )
                } else {
                    "${businessClosingPendingLabel(context, item.key)}：${businessClosingPendingCount(context, item)}"
                }
            }
            return "处理以下事项后可确认停业：\n$message"
        }
        return if (preview.currentInventory == null || preview.checkVersion.isBlank()) {
            "实时数据暂缺，请刷新重新核对"
        } else {
            null
        }
    }

    /**
     * The pending list is always updated; the blocker text depends on the rule below.
     */
    private fun updateClosingNotice(page: BusinessClosingPageView) {
        val preview = activePreview ?: return
        val items = businessClosingPendingItems(preview.check, timelinePendingReview)
        page.setPendingItems(items)
        // 存在待处理事项且无需重新核对时，不显示阻断提示
        page.setClosingBlocker(if (needsRecheck || items.isEmpty()) blockingMessage() else null)
    }

    /**
     * Checks blockers and remark length before the protected call. Inside the callback it checks
     * again, so a change between the tap and the callback aborts the submission.
     */
    private fun requestSubmission() {
        val page = activePage ?: return
        val preview = activePreview ?: return
        if (submitting) return
        blockingMessage()?.let { message ->
            showMessage(message, MessageType.WARNING)
            return
        }
        // An overlong remark stops the submission with a warning and leaves the page as it is.
        val remark = when (val result = page.collectClosingRemark()) {
            BusinessClosingRemarkResult.TooLong -> {
                showMessage(context.getString(R.string.business_closing_remark_too_long), MessageType.WARNING)
                return
            }
            is BusinessClosingRemarkResult.Success -> result.closingRemark
        }
        runProtectedOperation {
            if (!isOpen || activePage !== page || blockingMessage() != null) return@runProtectedOperation
            submitting = true
            // Timeline jobs are stopped for the submission, and timelineCurrent would also reject
            // their results while submitting is true.
            cancelTimelineRequests()
            page.setSubmitting(true)
            updateBottomActions()
            businessCoordinator.requestClose(
                expectedProcessKey = preview.process.processKey,
                closingRemark = remark,
                confirmedRunningTaskKeys = preview.check.runningTasks.map { it.taskKey },
                checkVersion = preview.checkVersion,
                onFinished = ::handleCloseResult
            )
        }
    }

    /**
     * OPEN_TASKS and RECHECK reload the preview; submitting must be cleared first, because
     * loadData returns early while it is set.
     */
    private fun handleCloseResult(result: BusinessCloseResult) {
        when (result) {
            BusinessCloseResult.SUCCESS -> finishPage()
            BusinessCloseResult.OPEN_TASKS,
            BusinessCloseResult.RECHECK -> {
                submitting = false
                loadData()
            }
            BusinessCloseResult.FAILURE -> {
                submitting = false
                activePage?.setSubmitting(false)
                updateBottomActions()
                // Tabs left loading because the submission cancelled their requests are reloaded
                // with their remembered reset mode.
                states.filterValues { it.loading }.keys.toList().forEach { tab ->
                    loadTimeline(tab, failedReset[tab] ?: true)
                }
            }
        }
    }

    /**
     * Only a timeline-changed message or a non-blank API message is shown; any other error, or a
     * blank API message, uses the fallback.
     */
    private fun errorMessage(error: Exception, fallback: String): String = when (error) {
        is BusinessClosingTimelineChangedException -> error.message ?: fallback
        is ApiException -> error.message?.takeIf(String::isNotBlank) ?: fallback
        else -> fallback
    }

    /**
     * An in-flight submission keeps the page open and only shows a warning.
     */
    private fun requestClose() {
        if (submitting) {
            showMessage(context.getString(R.string.business_closing_submitting), MessageType.WARNING)
        } else {
            finishPage()
        }
    }

    /**
     * Increments the counter and cancels jobs first, so nothing in flight can render afterwards.
     * The page is dismissed, and onPageClosed called, only if it was shown, which keeps the open
     * and close callbacks paired.
     */
    private fun finishPage() {
        previewRequest += 1
        operationJob?.cancel()
        cancelTimelineRequests()
        messageDialog.dismiss()
        progressDialog.dismiss()
        submitting = false
        isOpen = false
        activePage = null
        activePreview = null
        if (pageShown) {
            pageShown = false
            detailPageView.dismissPage()
            onPageClosed()
        }
    }
}
