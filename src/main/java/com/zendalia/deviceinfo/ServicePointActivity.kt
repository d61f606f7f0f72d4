/*
 * Shows the owner's service-point balance, recharge packages and paged ledger for one account and
 * store, and takes recharge orders through a payment sheet. Most network work runs through
 * execute, which allows one action at a time using the busy flag on a main-thread coroutine scope
 * and sends failures to a dialog or the sheet. refreshPage checks access again, clears all
 * per-store state when the account or store changes, then calls load and detectIssues. render
 * pushes the current fields into the page view after each change. While the screen is resumed, a
 * five-second loop refreshes the open order and checks again for recharge issues; onPause stops it
 * and onDestroy cancels the whole scope.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.zendalia.deviceinfo.data.ServicePointRepository
import com.zendalia.deviceinfo.data.network.RechargeIssuePayload
import com.zendalia.deviceinfo.data.network.ServicePointAccount
import com.zendalia.deviceinfo.data.network.ServicePointEntry
import com.zendalia.deviceinfo.data.network.ServicePointOrder
import com.zendalia.deviceinfo.data.network.ServicePointPackage
import com.zendalia.deviceinfo.data.network.initialServicePointPackages
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.HiddenRechargeAmounts
import com.zendalia.deviceinfo.ui.LegacyGalleryWritePermission
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.ServicePointPageView
import com.zendalia.deviceinfo.ui.ServicePointPaymentSheet
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import com.zendalia.deviceinfo.ui.servicePointPageCount
import com.zendalia.deviceinfo.ui.setBottomSafeAreaOverlayVisible
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal class ServicePointActivity : Activity() {
    /**
     * SupervisorJob keeps one failing child, such as a detection, from cancelling its siblings.
     * Main.immediate keeps every read and write of the fields below on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * account and store name the scope that all loaded data belongs to; while either is empty,
     * detectIssues does nothing.
     */
    private var account = ""
    private var store = ""
    private var balance: ServicePointAccount? = null
    private var packages = initialServicePointPackages(true)
    /**
     * Stays false until load has fetched packages from the repository; until then choose ignores
     * taps, so the initial list is display-only.
     */
    private var packagesValidated = false
    private var ledger: List<ServicePointEntry>? = null
    /**
     * True while an execute action runs; it blocks new execute calls, the polled order refresh and
     * the online refresh binding.
     */
    var busy = false
    /**
     * Count of ten-entry ledger pages currently loaded, never below 1; load fetches pages 1
     * through this number again on each run.
     */
    private var pageNumber = 1
    private var total = 0L
    /**
     * Saved scroll offset, applied once after the next load that gets through its checks and then
     * cleared to 0.
     */
    private var initialScrollY = 0
    /**
     * The order shown in the sheet; rechargeOption keeps the chosen package so refreshOrder can
     * retry creation when no order exists.
     */
    private var activeOrder: ServicePointOrder? = null
    private var rechargeOption: ServicePointPackage? = null
    private var polling: Job? = null
    private var detection: Job? = null
    private var rechargeIssues: List<RechargeIssuePayload> = emptyList()
    private var testAmounts = HiddenRechargeAmounts()
    private lateinit var page: DetailPageView
    lateinit var content: ServicePointPageView
    private lateinit var dialog: ActionMessageDialog
    private lateinit var bottomSafeArea: View
    lateinit var sheet: ServicePointPaymentSheet
    val repository: ServicePointRepository get() = appContainer(this).servicePointRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        account = savedInstanceState?.getString("account").orEmpty()
        store = savedInstanceState?.getString("store").orEmpty()
        // A missing bundle gives 1, and a saved 0 or negative page is raised to 1.
        pageNumber = savedInstanceState?.getInt("ledgerPage", 1)?.coerceAtLeast(1) ?: 1
        initialScrollY = savedInstanceState?.getInt("scrollY", 0) ?: 0
        page = DetailPageView(this).apply { setBackgroundColor(getColor(R.color.delivery_header_background)) }
        content = ServicePointPageView(this, ::choose, ::loadMore, ::openAppeal, {
                balanceTapped()
            }).apply {
            // Falls back to "100" when nothing was saved; refreshPage restores the same draft on a
            // scope change.
            restoreAmount(savedInstanceState?.getString("rechargeAmount") ?: "100")
        }
        dialog = ActionMessageDialog(this)
        bottomSafeArea = View(this).apply {
            setBackgroundColor(getColor(R.color.card_background))
            visibility = View.GONE
        }
        val root = FrameLayout(this).apply {
            addView(page, FrameLayout.LayoutParams(-1, -1))
            // Starts at height 0; the inset callback sets it to the bottom inset, and it stays
            // GONE until the sheet asks for it.
            addView(bottomSafeArea, FrameLayout.LayoutParams(-1, 0, Gravity.BOTTOM))
        }
        // The first callback shows the bottom overlay while the sheet is visible and lifts it
        // above the page; the others forward refresh, cancel and payment launch to the methods
        // below.
        sheet = ServicePointPaymentSheet(this, { visible ->
            bottomSafeArea.setBottomSafeAreaOverlayVisible(visible)
            if (visible) {
                bottomSafeArea.bringToFront()
            }
        }, { refreshOrder() }, ::cancelOrder, {
            recordPaymentLaunch()
        })
        setContentView(root)
        // Skipped while an action runs, matching execute's own guard.
        OnlineRefreshBindings.bind(root) { if (!busy) refreshPage() }
        AuthDetailNavigationBarStyle(window).setActive(true)
        page.observeAuthSafeInsets({ top, bottom ->
            page.setPadding(page.paddingLeft, top, page.paddingRight, bottom)
            bottomSafeArea.layoutParams = bottomSafeArea.layoutParams.apply { height = bottom }
            // Called after the bottom inset changes so a focused amount field is not left under
            // the keyboard.
            content.ensureFocusedInputVisible()
        }, { start, _, end, _ ->
            page.setPadding(start, page.paddingTop, end, page.paddingBottom)
        })
        page.showPage("服务点查看与充值", content, listOf(PageTitleAction(R.drawable.ic_action_refresh,
            R.color.card_background, "刷新", ::refreshPage)), onBack = { finish() })
        // First render has the initial packages and no balance or ledger; data arrives when
        // onResume calls refreshPage.
        render()
    }

    override fun onResume() {
        super.onResume()
        refreshPage()
        // Cancelling first keeps repeated resumes from stacking several polling loops.
        polling?.cancel()
        polling = scope.launch {
            while (isActive) {
                delay(5_000)
                // The order is refreshed only while the sheet is open, an order exists and nothing
                // is busy; detectIssues runs every tick behind its own single-job guard.
                if (sheet.isShowing && activeOrder != null && !busy) refreshOrder()
                detectIssues()
            }
        }
    }

    fun refreshPage() {
        execute {
            val container = appContainer(this@ServicePointActivity)
            val snapshot = container.sessionRepository.refreshAccess()
            val context = snapshot.accessContext
            // A missing context or a non-owner closes both dialogs, stops polling and leaves the
            // screen.
            if (context == null || !context.isOwner) {
                sheet.dismiss()
                dialog.dismiss()
                polling?.cancel()
                finish()
                return@execute
            }
            val nextStore = snapshot.activeStoreId
                ?: throw IllegalStateException("请先选择店铺")
            // For example, restoring with the same user and store keeps the saved page and scroll,
            // while switching store resets everything to page 1 at the top.
            val scopeChanged = account != snapshot.userId || store != nextStore
            if (scopeChanged) {
                sheet.dismiss()
                dialog.dismiss()
                activeOrder = null
                rechargeOption = null
                rechargeIssues = emptyList()
                balance = null
                ledger = null
                testAmounts.reset()
                packages = initialServicePointPackages(true)
                packagesValidated = false
                pageNumber = 1
                total = 0
                initialScrollY = 0
                content.restoreAmount("100")
                content.scrollTo(0, 0)
                render()
            }
            account = snapshot.userId
            store = nextStore
            // load's check failures surface through execute as a dialog message.
            load()
            detectIssues()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("account", account); outState.putString("store", store)
        // These keys are read back in onCreate.
        outState.putInt("ledgerPage", pageNumber); outState.putInt("scrollY", content.scrollY)
        outState.putString("rechargeAmount", content.amountDraft())
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Both jobs are nulled so detectIssues' isActive test and the next onResume start fresh.
        polling?.cancel(); polling = null; detection?.cancel(); detection = null
        super.onPause()
    }

    override fun onDestroy() {
        scope.cancel(); sheet.dismiss(); dialog.dismiss(); super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // handleResult returning true means the request was its own and has been handled.
        if (!LegacyGalleryWritePermission.handleResult(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Account, packages and ledger page 1 are fetched in parallel; inside coroutineScope, a
     * failure in any of them cancels the rest and is rethrown to the caller.
     */
    private suspend fun load(requestedPage: Int = pageNumber): Unit = coroutineScope {
        val sourceAccount = account; val sourceStore = store
        val accountDeferred = async { repository.account(sourceAccount, sourceStore) }
        val packageDeferred = async { repository.api.packages(includeTestAmounts = true) }
        val firstLedgerDeferred = async { repository.api.ledger(1) }
        val nextAccount = accountDeferred.await(); val nextPackages = packageDeferred.await()
        // If the account or store changed while awaiting, abort before any result is written.
        repository.requireScope(sourceAccount, sourceStore)
        check(account == sourceAccount && store == sourceStore) { "账号或店铺已切换" }
        balance = nextAccount; packages = nextPackages; packagesValidated = true
        // Rendering here shows balance and packages before the remaining ledger pages arrive.
        render()
        val firstLedger = firstLedgerDeferred.await()
        val pages = servicePointPageCount(firstLedger.total).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // The page number requested is clamped into the range the current total allows.
        val targetPage = requestedPage.coerceIn(1, pages)
        val items = ArrayList<ServicePointEntry>()
        for (index in 1..targetPage) {
            // Page 1 reuses the parallel fetch; later pages are fetched one after another. With
            // total 23, page 3 must hold exactly 3 entries.
            val response = if (index == 1) firstLedger else repository.api.ledger(index)
            // The scope is checked again after every page, so a switch partway through aborts the
            // rest.
            repository.requireScope(sourceAccount, sourceStore)
            check(account == sourceAccount && store == sourceStore) { "账号或店铺已切换" }
            // Every page must match the first page's total and hold only this store's non-gift entries.
            check(response.page == index &&
                response.pageSize == 10 &&
                response.total == firstLedger.total &&
                response.items.size == minOf(
                    10L,
                    (firstLedger.total - (index - 1L) * 10).coerceAtLeast(0)
                ).toInt() &&
                response.items.all { it.storeId == sourceStore && it.eventType != "GIFT" }) {
                "服务点流水已变化或范围不一致，请重试"
            }
            items += response.items
        }
        // Repeated ids across pages mean entries shifted between requests, so the whole load is
        // rejected.
        check(items.map(ServicePointEntry::id).distinct().size == items.size) { "服务点流水已更新，请重试" }
        // The ledger is replaced, never appended, and only after every page passed; a failed load
        // keeps the earlier list and page count.
        balance = nextAccount; packages = nextPackages; ledger = items
        pageNumber = targetPage; total = firstLedger.total
        // Closing an order in the sheet is allowed only when the account can recharge.
        sheet.canCloseOrder = nextAccount.canRecharge
        render()
        if (initialScrollY > 0) {
            val restoredY = initialScrollY
            initialScrollY = 0
            // Posted so the scroll runs after the view has laid out the new ledger.
            content.post { content.scrollTo(0, restoredY) }
        }
    }

    fun render() {
        content.bind(balance, packages, ledger, total, packagesValidated, testAmounts.visible)
        content.showPending(rechargeIssues.isNotEmpty())
    }

    fun loadMore() {
        // Acts only when a non-empty ledger is shorter than total, e.g. 10 of 23 loaded; it
        // reloads pages 1 to pageNumber + 1.
        ledger?.takeIf(List<ServicePointEntry>::isNotEmpty)?.takeIf { it.size < total }?.also {
            execute("请点击“查看更多”重试，已加载的流水会保留。") { load(pageNumber + 1) }
        }
    }
    fun detectIssues() {
        // Only one detection runs at a time.
        if (account.isEmpty() || store.isEmpty() || detection?.isActive == true) return
        val requestAccount = account; val requestStore = store
        detection = scope.launch {
            try {
                val issues = repository.rechargeIssues(requestAccount, requestStore)
                // Results for an account or store that is no longer current are dropped.
                if (account != requestAccount || store != requestStore) return@launch
                rechargeIssues = issues
                val nextAccount = repository.account(requestAccount, requestStore)
                // A changed balance triggers a full reload from page 1; this runs outside execute,
                // so its errors fall to the catch below.
                if (nextAccount.balancePoints != balance?.balancePoints) load(1) else render()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Best-effort check; the next poll tries again.
            }
        }
    }

    fun openAppeal() {
        // Without pending issues there is nothing to appeal; the issues go to the next screen as a
        // JSON list.
        if (rechargeIssues.isEmpty()) return
        startActivity(Intent(this, RechargeAppealActivity::class.java)
            .putExtra("account", account)
            .putExtra("store", store)
            .putExtra("issues", Json.encodeToString(ListSerializer(RechargeIssuePayload.serializer()), rechargeIssues)))
    }

    fun balanceTapped() {
        val currentBalance = balance
        when {
            currentBalance == null || !currentBalance.canRecharge -> Unit
            sheet.isShowing -> Unit
            // tap takes the current elapsed time and returns true once the tap sequence completes,
            // after which render shows the test amounts.
            testAmounts.tap(SystemClock.elapsedRealtime()) -> {
                render()
                dialog.showMessage(ActionMessageDialogConfig(MessageType.TIP,
                    "已显示测试金额选项：1元、5元、10元。充值将实际付款并按正常流程到账。",
                    DialogButtonSet.CONFIRM))
            }
            else -> Unit
        }
    }

    fun choose(option: ServicePointPackage) {
        when {
            // Taps are ignored before packages are validated, for options not in the current list,
            // for test amounts still hidden and while busy.
            !packagesValidated || option !in packages ||
                (option.isTestAmount && !testAmounts.visible) ||
                busy -> Unit
            balance?.canRecharge != true -> Unit
            balance?.paymentsReady != true -> {
                dialog.showMessage(ActionMessageDialogConfig(
                    MessageType.TIP,
                    "充值通道暂不可用，请稍后再试。",
                    DialogButtonSet.CONFIRM
                ))
            }
            else -> {
                // Hides the keyboard so it does not cover the sheet.
                getSystemService(InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
                // Clearing the order first means a failed creation leaves refreshOrder retrying
                // creation with the same option.
                rechargeOption = option; activeOrder = null
                sheet.displayCreating(option)
                // uncertainMessage replaces any error text because a creation request may have
                // reached the server even when it failed here.
                execute(
                    uncertainMessage = "充值请求结果暂时无法确认，本次请求已保留。请检查网络后点击“刷新支付结果”重试。",
                    onFailure = sheet::showError
                ) {
                    activeOrder = repository.create(account, store, option.code)
                    if (sheet.isShowing) sheet.display(checkNotNull(activeOrder))
                    // An order that comes back already PAID reloads the ledger from page 1.
                    if (activeOrder?.state == "PAID") load(1)
                    detectIssues()
                }
            }
        }
    }

    fun recordPaymentLaunch() {
        // Without an order there is nothing to report; account and store are captured at call
        // time.
        val order = activeOrder ?: return
        val sourceAccount = account; val sourceStore = store
        scope.launch {
            try {
                repository.paymentLaunched(sourceAccount, sourceStore, order)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Reporting the launch is best-effort.
            }
        }
    }

    fun refreshOrder() {
        if (activeOrder == null) {
            // choose runs through all its guards again before retrying creation.
            rechargeOption?.let(::choose)
            return
        }
        execute(onFailure = sheet::showError) { verifyOrder() }
    }

    /**
     * With close true, the repository is asked to close the order if it is unpaid. Only a change
     * into PAID reloads, so polling an order that is already paid does not reload it again.
     */
    suspend fun verifyOrder(close: Boolean = false) {
        val order = activeOrder ?: return
        val next = repository.refresh(account, store, order, close)
        activeOrder = next
        if (sheet.isShowing) sheet.display(next)
        if (order.state != "PAID" && next.state == "PAID") {
            load(1); detectIssues()
        }
    }

    fun cancelOrder() {
        // Closing is offered only when the account can recharge, and only after the user confirms
        // the warning.
        if (balance?.canRecharge != true) return
        dialog.showMessage(ActionMessageDialogConfig(MessageType.WARNING,
            "服务器将先查单，再关闭未支付订单。若已到账则保留到账结果。", DialogButtonSet.CANCEL_CONFIRM, "取消未支付订单", {
            execute(onFailure = sheet::showError) { verifyOrder(true) }
        }))
    }

    /**
     * Does nothing when busy or finishing. For a failure with message "X", the text is "X", a
     * newline, then retryMessage; with no message it is retryMessage alone; uncertainMessage
     * always wins.
     */
    private fun execute(retryMessage: String = "请点击右上角刷新重试。", uncertainMessage: String? = null, onFailure: ((String) -> Unit)? = null, action: suspend () -> Unit) {
        if (busy || isFinishing) return
        busy = true
        content.setBusy(true)
        sheet.setBusy(true)
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = uncertainMessage ?: e.message?.let { "$it\n$retryMessage" } ?: retryMessage
                if (onFailure != null) {
                    onFailure(message)
                } else {
                    dialog.showMessage(ActionMessageDialogConfig(MessageType.WARNING, message, DialogButtonSet.CONFIRM))
                }
            } finally {
                // Runs even on cancellation, so a cancelled action never leaves the screen, the
                // page view or the sheet marked busy.
                busy = false
                content.setBusy(false)
                sheet.setBusy(false)
            }
        }
    }

}
