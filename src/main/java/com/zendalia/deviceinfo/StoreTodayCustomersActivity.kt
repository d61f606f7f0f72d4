/*
 * Shows today's customers for the session's active store as a paged list filtered by kind, and
 * keeps it current. onCreate builds the page and wires the content view's callbacks to select,
 * refresh and load(true); onResume and online refresh signals also call refresh. Every request
 * goes through load, which checks the session and STORE_MANAGEMENT access, fetches one page,
 * checks the session again, then renders. A generation counter shared by select, load and
 * onDestroy makes results of superseded requests drop silently.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.os.Bundle
import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.StoreTodayCustomersPayload
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.StoreTodayCustomersPageView
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class StoreTodayCustomersActivity : Activity() {
    /**
     * SupervisorJob keeps one failed load from cancelling the scope, and Main.immediate lets
     * render calls inside the coroutine touch views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var page: DetailPageView
    private lateinit var content: StoreTodayCustomersPageView
    private var job: Job? = null
    // Bumped on every new load so results of stale requests are ignored.
    private var generation = 0
    /**
     * Only "ALL", "DELIVERY" or "PURCHASE" is restored from saved state; anything else or a
     * missing value falls back to "ALL".
     */
    private var kind = "ALL"
    private var snapshot: StoreTodayCustomersPayload? = null
    /**
     * account and store name the user and store that snapshot belongs to; both stay empty until
     * the first session check passes.
     */
    private var account = ""
    private var store = ""
    private var refreshPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kind = savedInstanceState?.getString("kind")
            ?.takeIf { it in setOf("ALL", "DELIVERY", "PURCHASE") } ?: "ALL"
        page = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        content = StoreTodayCustomersPageView(this, ::select, { refresh() }, { load(true) })
        setContentView(page)
        AuthDetailNavigationBarStyle(window).setActive(true)
        page.observeAuthSafeInsets(
            { top, bottom -> page.setPadding(page.paddingLeft, top, page.paddingRight, bottom) },
            { left, _, right, _ -> page.setPadding(left, page.paddingTop, right, page.paddingBottom) }
        )
        page.showPage(
            title = getString(R.string.store_today_customers_title),
            content = content,
            titleActions = listOf(PageTitleAction(R.drawable.ic_action_refresh, R.color.card_background, getString(R.string.today_customers_retry), { refresh() })),
            bottomActions = listOf(DetailPageBottomAction(getString(R.string.action_back), { finish() }, secondary = true)),
            onBack = { finish() }
        )
        // A signal that arrives while a request runs is queued in refreshPending, because load
        // would otherwise drop it at its isActive guard.
        OnlineRefreshBindings.bindScoped(page, {
            setOf(
                OnlineReadScope.STORE,
                OnlineReadScope.DELIVERY,
                OnlineReadScope.PURCHASE,
                OnlineReadScope.CUSTOMER
            )
        }) { if (job?.isActive == true) refreshPending = true else refresh() }
    }

    override fun onResume() { super.onResume(); refresh() }

    override fun onSaveInstanceState(outState: Bundle) { outState.putString("kind", kind); super.onSaveInstanceState(outState) }

    /**
     * Bumping generation first makes any in-flight request's catch and finally blocks skip
     * rendering and job bookkeeping.
     */
    override fun onDestroy() { generation++; scope.cancel(); super.onDestroy() }

    fun select(value: String) {
        if (kind == value) return
        kind = value
        // Header fields are kept but rows and cursor are cleared, so the old kind's rows never
        // show under the new filter.
        snapshot = snapshot?.copy(
            kind = value,
            records = emptyList(),
            nextCursor = ""
        )
        // The running job must be cancelled and cleared, or load would return early at its
        // isActive guard.
        generation++
        job?.cancel()
        job = null
        load(false, resetScroll = true)
    }

    fun refresh() = load(false)

    private fun load(append: Boolean, resetScroll: Boolean = false) {
        // Only one request runs at a time; extra calls are dropped.
        if (job?.isActive == true) return
        val previous = snapshot
        // With a blank or missing cursor there is no further page, so an append does nothing.
        if (append && previous?.nextCursor.isNullOrBlank()) return
        val requestGeneration = ++generation
        val requestKind = kind
        content.render(snapshot, kind, true, null, resetScroll)
        job = scope.launch {
            try {
                val session = appContainer(this@StoreTodayCustomersActivity).sessionRepository.loadVerifiedSession()
                    ?: error(getString(R.string.today_customers_no_access))
                val access = session.accessContext
                if (access?.isAllowed != true || access.onlyTaskContinuation || !access.has("STORE_MANAGEMENT")) {
                    snapshot = null
                    error(getString(R.string.today_customers_no_access))
                }
                val activeStore = session.activeStoreId ?: error(getString(R.string.today_customers_no_access))
                // When the user or store changed, cached rows are discarded. An append cannot
                // continue, because its cursor came from the old identity, so it records the new
                // identity and fails.
                if (account != session.userId || store != activeStore) {
                    snapshot = null
                    content.render(null, kind, true, null, true)
                    if (append) {
                        loadIdentity(session.userId, activeStore)
                        error(getString(R.string.today_customers_failed))
                    }
                }
                loadIdentity(session.userId, activeStore)
                val next = appContainer(this@StoreTodayCustomersActivity).todayCustomersRepository
                    .page(store, requestKind, if (append) previous!!.nextCursor else "")
                val finalSession = appContainer(this@StoreTodayCustomersActivity).sessionRepository.loadVerifiedSession()
                // The page is thrown away if the user or store changed while the request was in
                // flight.
                if (finalSession?.userId != account || finalSession.activeStoreId != store) {
                    snapshot = null
                    error(getString(R.string.today_customers_failed))
                }
                if (requestGeneration != generation) return@launch
                snapshot = if (append) {
                    // Pages from different business dates are not merged; a mismatch throws and is
                    // reported below. Records with ids 1,2,3 plus a page with 3,4 merge to
                    // 1,2,3,4.
                    require(previous?.businessDate == next.businessDate)
                    next.copy(records = (previous!!.records + next.records).distinctBy { it.id })
                } else next
                content.render(snapshot, kind, false, null)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a superseded request never shows an error message.
                throw cancelled
            } catch (failure: Exception) {
                if (requestGeneration == generation) {
                    // Auth failures and a changed page drop the cached rows; other errors keep
                    // them and show the message.
                    if (failure is ApiException &&
                        (failure.statusCode == 401 || failure.statusCode == 403 || failure.code == "OPERATIONAL_PAGE_CHANGED")
                    ) {
                        snapshot = null
                    }
                    val noAccess = getString(R.string.today_customers_no_access)
                    val message = (failure as? ApiException)?.message
                        ?: failure.message?.takeIf { it == noAccess }
                        ?: getString(R.string.today_customers_failed)
                    content.render(snapshot, kind, false, message)
                }
            } finally {
                // Only the current request clears job and runs a queued refresh, so a stale job's
                // cleanup cannot clear a newer job.
                if (requestGeneration == generation) {
                    job = null
                    if (refreshPending) {
                        refreshPending = false
                        refresh()
                    }
                }
            }
        }
    }

    private fun loadIdentity(user: String, activeStore: String) {
        account = user
        store = activeStore
    }
}
