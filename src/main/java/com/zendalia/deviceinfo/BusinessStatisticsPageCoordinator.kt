/*
 * Runs a business-statistics detail page with a bottom sheet on top of it. show opens the page and
 * starts a summary load, which resolves and caches a statistics key for the active store, fetches
 * the payload, then builds or updates the page view. From the summary, the user can open a task
 * list or a filtered record list in the sheet. Task and record loads share one job and one
 * counter, so starting any sheet load cancels the one before it. A result is applied only while
 * the page is open and the counter captured at launch still matches. After release, launched loads
 * never run.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.BusinessStatisticsRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.BusinessStatisticsFilter
import com.zendalia.deviceinfo.data.network.BusinessStatisticsPayload
import com.zendalia.deviceinfo.ui.BusinessOpeningCheckStatusView
import com.zendalia.deviceinfo.ui.BusinessStatisticsPageView
import com.zendalia.deviceinfo.ui.BusinessStatisticsProcessesView
import com.zendalia.deviceinfo.ui.BusinessStatisticsRecordsView
import com.zendalia.deviceinfo.ui.BusinessStatisticsSheet
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.businessStatisticsLabel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BusinessStatisticsPageCoordinator(
    private val context: Context,
    private val detailPageView: DetailPageView,
    private val repository: BusinessStatisticsRepository,
    private val activeStoreId: String,
    private val handleTerminalApiFailure: (ApiException) -> Boolean,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) {
    /**
     * SupervisorJob keeps one failed load from cancelling the scope for the others; Main.immediate
     * keeps all view updates on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var open = false
    /**
     * The key is cached across loads and cleared on show and by the page's reset callback, so the
     * next load asks repository.currentKey again.
     */
    private var key: String? = null
    private var snapshot: BusinessStatisticsPayload? = null
    private var page: BusinessStatisticsPageView? = null
    private var taskPage: BusinessStatisticsProcessesView? = null
    private var recordPage: BusinessStatisticsRecordsView? = null
    private var summaryJob: Job? = null
    private var sheetJob: Job? = null
    // Request counters: results of loads started under an older value are ignored.
    private var summaryRequest = 0
    /**
     * Shared by task and record loads, because only one sheet load may be current.
     */
    private var sheetRequest = 0
    private var filter: BusinessStatisticsFilter? = null
    /**
     * Paging token from the last record result; empty means the first page.
     */
    private var cursor = ""
    /**
     * Stays true until a record load succeeds, so a load-more request after a failed first page
     * starts over instead of appending.
     */
    private var recordRequestReset = true
    /**
     * Scroll position of the task list, saved on leaving it for records and restored by backSheet.
     */
    private var taskScroll = 0

    private val sheet by lazy {
        // The last lambda hides the bottom actions and the bottom safe area while the sheet is
        // showing.
        BusinessStatisticsSheet(context, ::backSheet, ::closeSheet, ::clearSheet) { show ->
            detailPageView.setBottomActionsObscured(show)
            onBottomSafeAreaVisibilityChanged(show)
        }
    }

    private val bottomActions =
        listOf(
            DetailPageBottomAction(
                text = context.getString(R.string.action_back),
                onClick = ::back,
                secondary = true
            )
        )

    fun show() {
        // A repeated show while the page is open is ignored.
        if (open) return
        open = true
        // Clearing page makes load show the loading state before any data arrives.
        key = null; snapshot = null; page = null
        onPageOpened()
        load()
    }

    fun isPageOpen(): Boolean = open

    fun back() {
        if (sheet.isShowing) backSheet() else dismiss()
    }

    fun release() {
        open = false
        // Bumping the counter discards a summary result that arrives despite the cancel.
        summaryRequest++
        summaryJob?.cancel(); cancelSheetRequest(); sheet.dismiss()
        scope.cancel()
    }

    private fun dismiss() {
        open = false
        summaryRequest++
        summaryJob?.cancel(); cancelSheetRequest(); sheet.dismiss(); clearSheet()
        snapshot = null; page = null
        detailPageView.dismissPage()
        onPageClosed()
    }

    private fun refreshAction(onClick: () -> Unit) = PageTitleAction(
        iconRes = R.drawable.ic_action_refresh,
        tintColorRes = R.color.card_background,
        label = "刷新",
        onClick = onClick
    )

    private fun state(message: Int) {
        detailPageView.showPage(
            title = context.getString(R.string.business_statistics_title),
            content = BusinessOpeningCheckStatusView(context, message),
            titleActions = listOf(refreshAction(::load)),
            bottomActions = bottomActions,
            onOnlineRefresh = ::load,
            onBack = ::back
        )
    }

    private fun load() {
        // A summary refresh never runs while the sheet is up.
        if (!open || sheet.isShowing) return
        summaryJob?.cancel()
        val request = ++summaryRequest
        // The placeholder appears only on the first load; an existing page stays visible while it
        // reloads.
        if (page == null) state(R.string.business_statistics_loading)
        summaryJob = scope.launch {
            try {
            // A null key is also cached, but it shows the closed state, and the next load asks
            // again.
            val statisticsKey = key ?: repository.currentKey(activeStoreId).also { key = it }
            if (!open || request != summaryRequest) return@launch
            if (statisticsKey == null) {
                state(R.string.business_statistics_closed)
                return@launch
            }
            val loaded = repository.load(activeStoreId, statisticsKey)
            // The reset callback may have cleared key during the fetch, and then this result
            // belongs to a stale key.
            if (!open || request != summaryRequest || key != statisticsKey) return@launch
            snapshot = loaded
            val currentPage = page?.apply { update(loaded) }
                ?: BusinessStatisticsPageView(
                    context,
                    loaded,
                    ::load,
                    ::openRecords,
                    ::openTasks
                ) {
                    // Reset callback: invalidates the running load, forgets key and page, and
                    // reloads from the loading state.
                    summaryRequest++
                    summaryJob?.cancel()
                    key = null; snapshot = null; page = null
                    load()
                }.also { page = it }
            detailPageView.showPage(
                title = context.getString(R.string.business_statistics_title),
                content = currentPage,
                titleActions = listOf(refreshAction(::load)),
                bottomActions = bottomActions,
                onOnlineRefresh = ::load,
                onBack = ::back
            )
            } catch (e: Exception) { if (open && request == summaryRequest && !terminal(e)) {
            // A failed first load shows the failed state; a failed reload keeps the old data and
            // marks the page failed.
            if (page == null) state(R.string.business_statistics_failed) else page?.failed()
        } }
        }
    }

    private fun openTasks() {
        // Does nothing until a summary has loaded.
        val pageSnapshot = snapshot ?: return
        // Stops the summary load so it cannot replace the page under the sheet.
        summaryRequest++
        summaryJob?.cancel()
        cancelSheetRequest()
        filter = null; recordPage = null; taskScroll = 0
        taskPage = BusinessStatisticsProcessesView(context, pageSnapshot, ::loadTasks, ::openRecords)
        sheet.showContent("任务总数", requireNotNull(taskPage), ::loadTasks, 0)
    }

    private fun loadTasks() {
        // Refreshes the task list by reloading the whole payload for the cached key.
        val currentKey = key ?: return
        val currentPage = taskPage ?: return
        // A non-null filter means records are showing, so a task refresh is skipped.
        if (!open || !sheet.isShowing || filter != null) return
        val request = cancelSheetRequest()
        sheetJob = scope.launch {
            try {
                val loaded = repository.load(activeStoreId, currentKey)
                // The identity check drops results meant for a task page that a later openTasks
                // replaced.
                if (sheetCurrent(request) && taskPage === currentPage && filter == null) currentPage.update(loaded)
            } catch (e: Exception) { if (sheetCurrent(request) && !terminal(e)) currentPage.failed() }
        }
    }

    private fun openRecords(next: BusinessStatisticsFilter) {
        if (!open || key == null) return
        summaryRequest++
        summaryJob?.cancel()
        cancelSheetRequest()
        // The scroll position is saved only when leaving the task list, not when moving from one
        // record filter to another.
        if (filter == null) taskScroll = taskPage?.scrollPosition ?: 0
        filter = next; cursor = ""; recordRequestReset = true
        recordPage = BusinessStatisticsRecordsView(
            context,
            { loadRecords(recordRequestReset) },
            { loadRecords(true) },
            next.taskKey.isNotBlank(),
            taskPage?.processSnapshot(next.taskKey),
            taskPage?.businessTimezone.orEmpty()
        )
        // A task filter gives the task title; otherwise the label comes from category when kind is
        // CATEGORY_COUNT, or from kind, falling back to category when kind is blank.
        val title = (if (next.taskKey.isNotBlank()) "任务" else businessStatisticsLabel(
            if (next.kind == "CATEGORY_COUNT") next.category else next.kind.ifBlank { next.category }
        )) + "明细"
        sheet.showContent(title, requireNotNull(recordPage), { loadRecords(true) }, 0)
        // The sheet's refresh and this first load both start from the first page.
        loadRecords(true)
    }

    private fun loadRecords(reset: Boolean) {
        val currentKey = key ?: return
        val currentFilter = filter ?: return
        val currentPage = recordPage ?: return
        if (!open || !sheet.isShowing) return
        val request = cancelSheetRequest()
        // Stored before the fetch, so a retry after a failure repeats the same reset choice.
        recordRequestReset = reset
        currentPage.loading()
        // A reset fetches from the empty cursor; otherwise it continues from the last nextCursor.
        val nextCursor = if (reset) "" else cursor
        sheetJob = scope.launch {
            try {
                val loaded = repository.records(activeStoreId, currentKey, currentFilter, nextCursor)
                if (sheetCurrent(request) && recordPage === currentPage && filter == currentFilter) {
                // After a success, later load-more calls append from the new cursor.
                currentPage.submit(loaded, reset); cursor = loaded.nextCursor; recordRequestReset = false
            }
            } catch (e: Exception) { if (sheetCurrent(request) && !terminal(e)) currentPage.failed() }
        }
    }

    private fun backSheet() {
        val currentTaskPage = taskPage
        // Back from records returns to the task list with its scroll restored; otherwise the sheet
        // closes.
        if (filter != null && currentTaskPage != null) {
            cancelSheetRequest()
            filter = null; recordPage = null
            sheet.showContent("任务总数", currentTaskPage, ::loadTasks, taskScroll)
        } else {
            closeSheet()
        }
    }

    private fun closeSheet() { cancelSheetRequest(); sheet.closeAnimated() }
    private fun clearSheet() {
        // Drops all sheet state; dismiss calls it directly, and the sheet also receives it as a
        // callback.
        cancelSheetRequest(); filter = null; recordPage = null; taskPage = null; cursor = ""; taskScroll = 0
    }

    /**
     * Cancels the current sheet job and returns the new counter value; any older load then fails
     * its sheetCurrent check.
     */
    private fun cancelSheetRequest(): Int {
        sheetJob?.cancel(); sheetJob = null
        return ++sheetRequest
    }

    /**
     * A sheet result applies only while the page is open, the sheet is visible, and no newer sheet
     * request has started.
     */
    private fun sheetCurrent(request: Int) = open && sheet.isShowing && request == sheetRequest

    // Returns true when the failure closed the page; otherwise shows a warning.
    private fun terminal(error: Exception): Boolean {
        // Rethrowing lets a cancelled load end quietly instead of showing a warning.
        if (error is CancellationException) throw error
        // When the handler calls the failure terminal, the page closes, and the caller skips its
        // own failure display.
        if (error is ApiException && handleTerminalApiFailure(error)) {
            dismiss()
            return true
        }
        // The server message is used only when it is non-blank; other errors get the fixed text.
        val message = (error as? ApiException)
            ?.message
            ?.takeIf(String::isNotBlank)
            ?: "统计暂时无法更新，请重试"
        showMessage(message, MessageType.WARNING)
        return false
    }
}
