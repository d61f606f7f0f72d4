/*
 * Shows the signed-in employee's work calendar for a month, reloading it on every resume and
 * ignoring results from loads that have since been replaced. A generation counter, raised by
 * refresh and onPause, tags each coroutine so that only the newest load can set data or show an
 * error. refresh checks access against a fresh session and pins account, store, employee and
 * types. It then fetches the month and re-checks the session through requireScope before
 * rendering. The pinned values and the selected day are saved to the instance bundle, so a later
 * mismatch ends in a message rather than content.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EmployeeWorkMonth
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.EmployeeWorkMonthView
import com.zendalia.deviceinfo.ui.PagePullRefreshScrollView
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class EmployeeWorkMonthActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Back is always allowed and simply finishes the activity.
     */
    private val backNavigation = BackNavigationHandler(this, { true }, ::finish)
    private lateinit var views: EmployeeWorkMonthView
    private lateinit var page: DetailPageView
    /**
     * Every show call replaces this with a new scroll container, so its scrollY reflects the
     * calendar only while data is non-null.
     */
    private var body: PagePullRefreshScrollView? = null
    private var job: Job? = null
    private var generation = 0
    /**
     * Non-null only while a loaded month is rendered; render's callbacks also compare against it
     * by identity.
     */
    private var data: EmployeeWorkMonth? = null
    private var scrollPosition = 0
    private var account = ""
    private var store = ""
    private var employee = ""
    /**
     * The subset of DELIVERY and PURCHASE that access grants, kept in that order; requireScope
     * compares against it.
     */
    private var types = emptyList<String>()
    private var selected = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An empty restored account means nothing is pinned yet, so the first refresh accepts
        // whatever session is active.
        account = savedInstanceState?.getString("account").orEmpty()
        store = savedInstanceState?.getString("store").orEmpty()
        employee = savedInstanceState?.getString("employee").orEmpty()
        selected = savedInstanceState?.getString("selected").orEmpty()
        scrollPosition = savedInstanceState?.getInt("scroll") ?: 0
        views = EmployeeWorkMonthView(this) { refresh() }
        page = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        page.observeAuthSafeInsets(
            { top, bottom -> page.setPadding(page.paddingLeft, top, page.paddingRight, bottom) },
            { left, _, right, _ -> page.setPadding(left, page.paddingTop, right, page.paddingBottom) },
        )
        backNavigation.register()
        OnlineRefreshBindings.bind(window.decorView) {
            // Does not restart a load that is already running when connectivity returns.
            if (job?.isActive != true) {
                refresh()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { finish() }
        }
        // Keeps the loading message on screen until the refresh started in onResume replaces it.
        show(views.message("正在读取工作日历…"))
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onPause() {
        // When data is null the body holds a message view, so its scroll offset would overwrite
        // the saved calendar position.
        if (data != null) {
            scrollPosition = body?.scrollY ?: 0
        }
        // Raising the generation invalidates the running load even if it gets past a suspension
        // point before the cancellation lands; clearing data also disables the rendered callbacks.
        generation++
        job?.cancel()
        data = null
        super.onPause()
    }

    override fun onDestroy() {
        backNavigation.unregister()
        scope.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putInt(
            "scroll",
            if (data == null) scrollPosition else body?.scrollY ?: 0,
        )
        listOf(
            "account" to account,
            "store" to store,
            "employee" to employee,
            "selected" to selected,
        ).forEach { (key, value) -> out.putString(key, value) }
        super.onSaveInstanceState(out)
    }

    internal fun refresh() {
        if (data != null) {
            scrollPosition = body?.scrollY ?: 0
        }
        job?.cancel()
        // For example, generation 3 gives operation 4; if onPause then raises it to 5, the result
        // of this load is dropped.
        val operation = ++generation
        data = null
        show(views.message("正在读取工作日历…"))
        job = scope.launch {
            try {
                val snapshot = appContainer().sessionRepository.refreshAccess()
                val access = snapshot.accessContext
                    ?: error("请重新登录后查看".toString())
                // Access gates: allowed, not an owner, arrived or allowed off-duty login, and no
                // task continuation.
                check(
                    access.isAllowed &&
                        !access.isOwner &&
                        (access.arrived || access.allowOffDutyLogin) &&
                        !access.taskContinuation,
                ) { "请联系管理员核对员工准入和工作状态".toString() }
                val storeId = snapshot.activeStoreId ?: error("请先选择店铺".toString())
                // Applied only once values are pinned; a restored account that differs from the
                // session's user fails here.
                if (
                    account.isNotEmpty() &&
                    (account != snapshot.userId ||
                        store != storeId ||
                        employee != access.employeeId)
                ) {
                    error("账号或店铺已变化，请返回后重新进入".toString())
                }
                account = snapshot.userId
                store = storeId
                employee = access.employeeId
                types = listOf("DELIVERY", "PURCHASE").filter(access::has)
                val month = appContainer().employeeAccountApi.workMonth()
                // Checks the session again after the network call, because the account or store
                // may have changed while it ran.
                requireScope()
                month.validate(account, store, employee, types)
                if (operation != generation) return@launch
                data = month
                // If the saved day is absent from this month (it is empty on first launch),
                // selection falls back to today and scrolling returns to the top.
                if (month.days.none { it.date == selected }) {
                    selected = month.today
                    scrollPosition = 0
                }
                render(month)
            } catch (throwable: Exception) {
                // Rethrown so the coroutine finishes as cancelled; kotlinx's CancellationException
                // is this same java.util.concurrent type.
                if (throwable is CancellationException) throw throwable
                if (operation != generation) return@launch
                // An ApiException message is shown as is. Any other message is shown only if it
                // starts with one of the prefixes used by the error and check calls in this class;
                // everything else gets the generic failure text.
                show(views.message((throwable as? ApiException)?.message ?: throwable.message
                    ?.takeIf { it.startsWith("请") || it.startsWith("账号") }
                    ?: "工作日历读取失败，请联网后刷新重试"
                ))
            }
        }
    }

    /**
     * Requires the verified session to match the pinned account, store, employee and types, and
     * every access gate to still hold.
     */
    private suspend fun requireScope() {
        val snapshot = appContainer().sessionRepository.loadVerifiedSession()
            ?: error("请重新登录后查看".toString())
        val access = snapshot.accessContext ?: error("账号权限已变化，请重新进入".toString())
        check(
            snapshot.userId == account &&
                snapshot.activeStoreId == store &&
                access.employeeId == employee &&
                access.isAllowed &&
                !access.isOwner &&
                (access.arrived || access.allowOffDutyLogin) &&
                !access.taskContinuation &&
                listOf("DELIVERY", "PURCHASE").filter(access::has) == types,
        ) { "账号或店铺已变化，请返回后重新进入".toString() }
    }

    private fun render(month: EmployeeWorkMonth) {
        show(views.content(
            month,
            selected,
            { date -> if (data === month) {
                scrollPosition = body?.scrollY ?: 0
                selected = date
                render(month)
            } },
            { date -> if (data === month) {
                startActivity(Intent(this, EmployeeTaskHistoryActivity::class.java)
                    .putExtra("workDate", date)
                    .putExtra("workAccount", account)
                    .putExtra("workStore", store))
            } },
        ))
        // Posted so the scroll is applied after the new content has been laid out.
        body?.post { body?.scrollTo(0, scrollPosition) }
    }

    private fun show(content: View) {
        // Each call wraps the content in a new scroll view, and body is updated to point at it.
        val activeBody = views.scroll(content)
        body = activeBody
        page.showPage(
            title = getString(R.string.employee_work_month),
            content = activeBody,
            titleActions = listOf(PageTitleAction(R.drawable.ic_action_refresh, R.color.card_background,
                "刷新", ::refresh)),
            bottomActions = listOf(DetailPageBottomAction("返回", ::finish, secondary = true)),
            onBack = ::finish,
        )
    }
}
