/*
 * Shows the signed-in employee's own task history on three screens: monthly statistics, a paged
 * record list, and one task's detail. Every load goes through request, which bumps generation,
 * cancels the running job and shows a loading message before it runs refreshAccess and loadCurrent
 * on a main-thread scope. Results from superseded runs are dropped by comparing generation.
 * requireScope rechecks the verified session around each network call, so a change of account,
 * store or permissions aborts the load with a message. The screen, filters, loaded page count and
 * per-screen scroll offsets survive recreation through the saved bundle, and loadMore extends the
 * list when it is scrolled to the bottom.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.window.OnBackInvokedDispatcher
import com.zendalia.deviceinfo.data.appendHistoryPage
import com.zendalia.deviceinfo.data.network.EmployeeTaskRecords
import com.zendalia.deviceinfo.data.network.EmployeeTaskStatistics
import com.zendalia.deviceinfo.data.validateHistory
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.EmployeeTaskHistoryViews
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.PurchaseCompletedReceiptDetailSheet
import com.zendalia.deviceinfo.ui.employeeHistorySelection
import com.zendalia.deviceinfo.ui.employeeHistoryTypes
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class EmployeeTaskHistoryActivity : Activity() {
    /**
     * Back is always enabled and goes through back, the same path as the platform callbacks.
     */
    private val backNavigation = BackNavigationHandler(
        activity = this,
        hasCustomBackTarget = { true },
        closeCustomBackTarget = ::back,
    )
    /**
     * SupervisorJob keeps one failed load from cancelling the scope. Main.immediate runs every
     * state change on the main thread with the UI callbacks, so the fields need no locking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var page: DetailPageView
    internal lateinit var views: EmployeeTaskHistoryViews
    private lateinit var receiptSheet: PurchaseCompletedReceiptDetailSheet
    internal var body: ScrollView? = null
    private var job: Job? = null
    // Bumped whenever a load starts or is abandoned, so stale results are ignored.
    internal var generation = 0
    private var account = ""
    private var store = ""
    /**
     * One of "MONTH", "LIST" or "DETAIL". These are also the keys of positions.
     */
    internal var screen = "LIST"
    private var month = ""
    private var date = ""
    private var type = "ALL"
    private var availableTypes: List<String> = emptyList()
    private var records: EmployeeTaskRecords? = null
    /**
     * Number of list pages shown so far. loadCurrent refetches pages 1 through this value so a
     * refresh keeps the same length.
     */
    private var pageNumber = 1
    private var loadingMore = false
    private var moreError: String? = null
    /**
     * False while a loading or error message is shown, so saveScroll and loadMore ignore the
     * placeholder's scroll offset.
     */
    private var contentReady = false
    /**
     * Set when the activity was entered from statistics. In that case, back from the list returns
     * to the month screen instead of finishing.
     */
    private var fromStatistics = false
    private var taskKey = ""
    /**
     * Last scroll offset per screen. It is restored after content is shown and reset to 0 whenever
     * that screen's data changes meaning.
     */
    private val positions = mutableMapOf("MONTH" to 0, "LIST" to 0, "DETAIL" to 0)

    private val container get() = appContainer(this)
    /**
     * An entry with a workDate extra pins the list to that date and requires the account and store
     * to match the workAccount and workStore extras.
     */
    private val fromWorkMonth get() = intent.hasExtra("workDate")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backNavigation.register()
        // Saved state takes priority over intent extras, so a recreated activity resumes where it
        // was.
        fromStatistics = savedInstanceState?.getBoolean("fromStatistics")
        ?: intent.getBooleanExtra("statistics", false)
        screen = savedInstanceState?.getString("screen")
            ?: if (fromStatistics) "MONTH" else "LIST"
        account = savedInstanceState?.getString("account").orEmpty()
        store = savedInstanceState?.getString("store").orEmpty()
        month = savedInstanceState?.getString("month").orEmpty()
        date = savedInstanceState?.getString("date")
            ?: intent.getStringExtra("workDate").orEmpty()
        type = savedInstanceState?.getString("type") ?: "ALL"
        pageNumber = savedInstanceState?.getInt("page", 1) ?: 1
        taskKey = savedInstanceState?.getString("taskKey").orEmpty()
        positions.keys.toList().forEach { key ->
            positions[key] = savedInstanceState?.getInt("scroll$key", 0) ?: 0
        }
        page = DetailPageView(this).apply {
            setBackgroundColor(getColor(R.color.delivery_header_background))
        }
        views = EmployeeTaskHistoryViews(this, ::refresh)
        receiptSheet = PurchaseCompletedReceiptDetailSheet(this) { _ -> }
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        page.observeAuthSafeInsets(
            onDetailInsets = { top, bottom ->
                page.setPadding(page.paddingLeft, top, page.paddingRight, bottom)
            },
            update = { left, _, right, _ ->
                page.setPadding(left, page.paddingTop, right, page.paddingBottom)
            },
        )
        // restore is false, so the placeholder neither counts as content nor has a scroll offset
        // restored.
        showContent(views.message("正在读取本人任务…"), restore = false)
        OnlineRefreshBindings.bind(window.decorView) {
            // Skipped while a load is running, so an online event does not cancel and restart an
            // in-flight load.
            if (job?.isActive != true) {
                saveScroll()
                request {
                    refreshAccess()
                    loadCurrent()
                }
            }
        }
        // From Android 13 the dispatcher callback is registered too. All paths end in back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) {
                back()
            }
        }
    }

    /**
     * onPause cancels any load, so resuming always reloads the current screen from the server.
     */
    override fun onResume() {
        super.onResume()
        saveScroll()
        request {
            refreshAccess()
            loadCurrent()
        }
    }

    /**
     * Throws with a user-facing message on any access problem. request then shows that message in
     * place of the content.
     */
    internal suspend fun refreshAccess() {
        val access = container.sessionRepository.refreshAccess()
        val context = access.accessContext ?: error("当前没有可访问的店铺")
        // Owners always pass. Others must be enabled and either have arrived or be allowed to log
        // in off duty.
        check(context.isOwner || (context.enabled && (context.arrived || context.allowOffDutyLogin))) {
            "请联系管理员进行到岗设置后查看任务"
        }
        val activeStore = access.activeStoreId ?: error("请先选择店铺")
        if (fromWorkMonth) {
            check(
                access.userId == intent.getStringExtra("workAccount") &&
                    activeStore == intent.getStringExtra("workStore"),
            ) { "账号或店铺已变化，请返回后重新进入" }
        }
        // account is empty only before the first successful check. A different user or store than
        // the saved state resets all navigation to the entry screen.
        if (account.isNotEmpty() && (account != access.userId || store != activeStore)) {
            month = ""
            date = ""
            taskKey = ""
            pageNumber = 1
            type = "ALL"
            positions.keys.toList().forEach { positions[it] = 0 }
            screen = if (fromStatistics) "MONTH" else "LIST"
            receiptSheet.dismiss()
        }
        account = access.userId
        store = activeStore
        val nextTypes = employeeHistoryTypes(context, account, activeStore)
        if (availableTypes != nextTypes) {
            // On the first load availableTypes is empty, so restored paging is kept. A later
            // change of types resets paging and leaves the detail screen, whose task type may no
            // longer be allowed.
            if (availableTypes.isNotEmpty()) {
                pageNumber = 1
                positions["LIST"] = 0
                positions["DETAIL"] = 0
                if (screen == "DETAIL") {
                    screen = "LIST"
                    taskKey = ""
                    receiptSheet.dismiss()
                }
            }
            availableTypes = nextTypes
        }
        // Maps the saved type to an allowed one. null means no type is allowed, which stops the
        // load.
        val currentType = employeeHistorySelection(type, availableTypes)
        ?: error("请联系管理员授予送货或进货权限后查看")
        if (type != currentType) {
            type = currentType
            pageNumber = 1
            positions["LIST"] = 0
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Captures the current offset so the bundle holds the latest scroll position.
        saveScroll()
        outState.putBoolean("fromStatistics", fromStatistics)
        listOf(
            "screen" to screen,
            "month" to month,
            "date" to date,
            "type" to type,
            "taskKey" to taskKey,
            "account" to account,
            "store" to store,
        ).forEach { (key, value) -> outState.putString(key, value) }
        outState.putInt("page", pageNumber)
        positions.forEach { (key, value) -> outState.putInt("scroll$key", value) }
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        saveScroll()
        // Bumping generation makes any callback of the cancelled job ignore its result.
        generation++
        job?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        backNavigation.unregister()
        scope.cancel()
        receiptSheet.dismiss()
        super.onDestroy()
    }

    internal fun refresh() {
        saveScroll()
        // A manual refresh of the list starts again from page 1 at the top. Other screens keep
        // their scroll position.
        if (screen == "LIST") {
            pageNumber = 1
            positions["LIST"] = 0
        }
        request {
            refreshAccess()
            loadCurrent()
        }
    }

    internal suspend fun loadCurrent() {
        requireScope()
        // month may be empty. The month returned by the server is adopted, so later loads ask for
        // it explicitly.
        if (screen == "MONTH") {
            val statistics = container.employeeAccountApi.statistics(month)
            requireScope()
            statistics.validateHistory(account, store, month)
            month = statistics.month
            showStatistics(statistics)
        } else if (screen == "LIST") {
            // Only a pinned entry sends a date. Otherwise the empty date lets the server choose,
            // and its date is adopted below.
            val requestedDate = if (fromStatistics || fromWorkMonth) date else ""
            var data = container.employeeAccountApi.records(requestedDate, type, 1)
            requireScope()
            data.validateHistory(account, store, requestedDate, type, 1)
            // If the server returns a different day than the remembered one, the earlier page
            // count belongs to another day, so paging and scroll reset.
            if (!fromStatistics && !fromWorkMonth && date.isNotEmpty() && date != data.date) {
                pageNumber = 1
                positions["LIST"] = 0
            }
            // Reload every page that was already shown before the refresh.
            for (pageNo in 2..pageNumber) {
                if (data.records.size >= data.total) break
                val next = container.employeeAccountApi.records(data.date, type, pageNo)
                requireScope()
                next.validateHistory(account, store, data.date, type, pageNo)
                data = data.appendHistoryPage(next)
            }
            date = data.date
            pageNumber = data.page
            records = data
            moreError = null
            showRecords(data)
        } else {
            val detail = container.employeeAccountApi.detail(taskKey)
            requireScope()
            detail.validateHistory(account, store, taskKey)
            // A detail whose type is no longer allowed falls back to the list. The recursive call
            // then takes the list branch, so it recurses only once.
            if (detail.record.taskType !in availableTypes) {
                taskKey = ""
                screen = "LIST"
                pageNumber = 1
                positions["LIST"] = 0
                loadCurrent()
                return
            }
            showContent(
                if (detail.record.taskType == "DELIVERY") {
                    views.delivery(detail)
                } else {
                    views.purchase(detail) {
                        receiptSheet.showSheet(it, detail.businessTimezone)
                    }
                },
            )
        }
    }

    /**
     * Throws IllegalStateException, which aborts the running load. It is called before and after
     * every network call, so a response is never shown for a session that changed meanwhile.
     */
    private suspend fun requireScope() {
        val current = container.sessionRepository.loadVerifiedSession()
        check(current != null) { "账号状态已变化，请返回后重新登录" }
        check(
            current.userId == account &&
                current.activeStoreId == store,
        ) { "账号或店铺已变化，请返回后重新进入" }
        check(
            availableTypes.isNotEmpty() &&
                employeeHistoryTypes(current.accessContext, account, store) == availableTypes,
        ) { "账号权限已变化，请刷新后重试" }
    }

    private fun showStatistics(data: EmployeeTaskStatistics) {
        // Picking a month reloads statistics from the top without rechecking access. Picking a day
        // opens that day's list with the first allowed type on page 1.
        showContent(views.statistics(data, availableTypes, { month = it.toString();positions["MONTH"] = 0;request { loadCurrent() } }) {
            saveScroll()
            date = it
            type = requireNotNull(employeeHistorySelection("ALL", availableTypes))
            pageNumber = 1
            positions["LIST"] = 0
            screen = "LIST"
            request { loadCurrent() }
        })
    }

    private fun showRecords(data: EmployeeTaskRecords) {
        showContent(views.records(data, availableTypes, {
            // Changing the type filter restarts the list at page 1, scrolled to the top.
            type = requireNotNull(employeeHistorySelection(it, availableTypes))
            pageNumber = 1
            positions["LIST"] = 0
            request { loadCurrent() }
        }, {
            // Saves the list offset before opening the tapped task, so back returns to the same
            // place.
            saveScroll()
            taskKey = it.taskKey
            positions["DETAIL"] = 0
            screen = "DETAIL"
            request { loadCurrent() }
        }, loadingMore, moreError) { moreError = null;loadMore() })
    }

    internal fun loadMore() {
        val current = records
        val target = body
        // Runs only when the list is fully shown and idle, has more records than loaded, shows no
        // error and is scrolled to the bottom; canScrollVertically(1) is true when it is not at
        // the bottom.
        if (
            current == null ||
            screen != "LIST" ||
            !contentReady ||
            loadingMore ||
            job?.isActive == true ||
            moreError != null ||
            current.records.size >= current.total ||
            target == null ||
            target.canScrollVertically(1)
        ) {
            return
        }
        // showRecords rebuilds the scroll view and restores positions["LIST"], so the offset is
        // stored first to keep the view in place under the loading footer.
        positions["LIST"] = target.scrollY
        loadingMore = true
        showRecords(current)
        // request, back and onPause bump generation, so a mismatch later means this page load was
        // superseded.
        val request = generation
        fun finishLoadMore() {
            if (request == generation) {
                loadingMore = false
                if (screen == "LIST") {
                    showRecords(records ?: current)
                    // Posting another loadMore fetches the next page when the appended page still
                    // does not fill the screen.
                    body?.post { loadMore() }
                }
            }
        }
        // Storing the job makes saveScroll and loadMore stand aside while it runs, and lets a new
        // request cancel it.
        job = scope.launch {
            try {
                requireScope()
                val next = container.employeeAccountApi.records(current.date, type, current.page + 1)
                requireScope()
                next.validateHistory(account, store, current.date, type, current.page + 1)
                if (request == generation) {
                    records = current.appendHistoryPage(next)
                    pageNumber = next.page
                }
            } catch (error: Exception) {
                // Rethrowing lets the coroutine finish as cancelled instead of showing an error.
                if (error is CancellationException) throw error
                if (request == generation) {
                    // An IllegalArgumentException gets the list-changed message. Any other failure
                    // gets a retry message, and the footer tap clears moreError before calling
                    // loadMore again.
                    moreError = if (error is IllegalArgumentException) {
                        "任务列表已变化，请下拉刷新"
                    } else {
                        "加载失败，点击重试"
                    }
                }
            } finally {
                // The finally block also runs on cancellation, but the generation check keeps a
                // cancelled load from touching the current state.
                finishLoadMore()
            }
        }
    }

    internal fun showContent(content: View, restore: Boolean = true) {
        // Real content restores its scroll offset, and placeholders pass restore as false. The
        // flag doubles as the marker that the shown view is real content.
        contentReady = restore
        val next = views.scroll(content)
        body = next
        val title = when {
            screen == "MONTH" -> "数据统计"
            screen == "DETAIL" -> "任务详情"
            fromStatistics || fromWorkMonth -> "任务记录"
            else -> getString(R.string.employee_task_records)
        }
        page.showPage(
            title,
            next,
            listOf(PageTitleAction(R.drawable.ic_action_refresh, R.color.card_background, "刷新", ::refresh)),
            listOf(
                DetailPageBottomAction(
                    text = "返回",
                    onClick = ::back,
                    primary = true,
                ),
            ),
            onBack = ::back,
        )
        // The screen is captured now, so the posted scroll uses the offset of the screen that was
        // actually shown.
        val shownScreen = screen
        if (restore) {
            next.post { next.scrollTo(0, positions[shownScreen] ?: 0) }
        }
        if (screen == "LIST") {
            // Only the list screen gets a scroll listener, so only it loads more as it scrolls.
            next.setOnScrollChangeListener { _, _, _, _, _ -> loadMore() }
        }
    }

    private fun request(block: suspend () -> Unit) {
        // The pre-increment makes this request's number newer than every earlier one. Only the
        // newest request may show its error.
        val request = ++generation
        job?.cancel()
        // Clears the state of any abandoned page load, whose own finish step is ignored after the
        // generation bump.
        loadingMore = false
        moreError = null
        showContent(views.message("正在读取…"), restore = false)
        job = scope.launch {
            try {
                block()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (request == generation) {
                    showContent(views.message(error.message.orEmpty()), restore = false)
                }
            }
        }
    }

    private fun saveScroll() {
        // While a job runs, body is the loading placeholder, so its offset must not overwrite the
        // saved one.
        if (contentReady && job?.isActive != true) positions[screen] = body?.scrollY ?: 0
    }

    internal fun back() {
        // The running load is abandoned before the screen changes, so it cannot render into the
        // new screen.
        generation++
        job?.cancel()
        when {
            screen == "DETAIL" -> {
                screen = "LIST"
                // Going from detail back to the list reloads it with fresh access. The list keeps
                // its saved page count and scroll offset.
                request {
                    refreshAccess()
                    loadCurrent()
                }
            }

            screen == "LIST" && fromStatistics -> {
                screen = "MONTH"
                request {
                    refreshAccess()
                    loadCurrent()
                }
            }

            else -> finish()
        }
    }

    /**
     * Handles back on platform versions without the back dispatcher, using the same back path.
     */
    @Deprecated("Activity back compatibility")
    override fun onBackPressed() {
        back()
    }
}
