/*
 * Runs the paged reads behind the delivery home page. A refresh goes through a batcher, loads a
 * page from the repository, checks the page is still wanted, merges it with earlier pages and
 * hands it to the page view. A generation counter is shared by page reads, detail loads and count
 * reconciliations. It is bumped whenever a tab change, an operation or a pause makes earlier work
 * obsolete, and each coroutine checks its captured value before touching state. Every
 * operationStarted must be followed by operationFinished, so a read that the operation interrupted
 * is started again.
 */
package com.zendalia.deviceinfo

import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.zendalia.deviceinfo.data.CustomerDeliveryTaskData
import com.zendalia.deviceinfo.data.CustomerDeliveryWorkItemData
import com.zendalia.deviceinfo.data.DeliveryCreatedTaskPins
import com.zendalia.deviceinfo.data.DeliveryHomePageData
import com.zendalia.deviceinfo.data.DeliveryHomePageRepository
import com.zendalia.deviceinfo.data.ReadInvalidationBatcher
import com.zendalia.deviceinfo.data.mergeDeliveryHomePages
import com.zendalia.deviceinfo.data.toCreatedPendingCard
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.DeliveryCompletionContextPayload
import com.zendalia.deviceinfo.data.network.DeliveryPendingCard
import com.zendalia.deviceinfo.data.network.PaymentQrUnavailableException
import com.zendalia.deviceinfo.nearby.NearbyController
import com.zendalia.deviceinfo.realtime.SharedDueRemovals
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.TaskPromotionHighlight
import com.zendalia.deviceinfo.ui.toPendingDeliveryCustomer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DeliveryHomePageReads(
    private val owner: CustomerDeliveryWorklistCoordinator
) {
    /**
     * Scoped to the owner's active store and account; every load, detail and completion-context
     * call goes through it.
     */
    internal val repository = DeliveryHomePageRepository(
        owner.customerRepository.api,
        owner.activeStoreId,
        owner.activeAccountId
    )
    /**
     * Nearby cards show only while the page is visible on the pending tab. The busy lambda reports
     * a running operation, page read or detail load. The card lambda requires every item to carry
     * a delivery card.
     */
    private val nearby = NearbyController(
        owner.pageView, owner.scope, owner.customerRepository.api,
        owner.activeAccountId, owner.activeStoreId, "DELIVERY",
        owner.pageView.deliveryListSection.nearbyCards,
        { visible() && owner.pageView.selectedPageTab == "PENDING_DELIVERY" },
        { owner.operationRunning || job?.isActive == true || detailJob?.isActive == true },
        { item -> owner.pageView.deliveryListSection.nearbyCard(requireNotNull(item.deliveryCard)) }
    )
    val promotion = TaskPromotionHighlight(owner.pageView) { visible() }
    /**
     * Tasks created locally. They stay pinned in the rendered page until a first-page read
     * verifies them, and pause clears them.
     */
    private val createdTasks = DeliveryCreatedTaskPins()
    // Bumped on every new read so results of stale reads are dropped.
    private var generation = 0L
    /**
     * One job for operationDetail and completionContext; starting a new load cancels the previous
     * one.
     */
    private var detailJob: Job? = null
    /**
     * The running page read. It is null when idle, and is cleared only by the read that is still
     * current.
     */
    private var job: Job? = null
    /**
     * Pages merged so far for the current tab and group. It is null after a tab or group change
     * until a read lands.
     */
    private var page: DeliveryHomePageData? = null
    /**
     * Set after a failed read. It switches the footer to retry text and makes a tap call refresh
     * instead of loadNext.
     */
    private var failed = false
    /**
     * Records that operationStarted cancelled an active read, so operationFinished knows to
     * refresh.
     */
    private var interruptedByOperation = false
    /**
     * Handlers from refresh and locate; finish invokes them all at once with the outcome of the
     * current read.
     */
    private val callbacks = mutableListOf<(Boolean) -> Unit>()
    /**
     * The 48 dp minimum height is converted to pixels, for example 144 px at density 3.0.
     */
    val footer = TextView(owner.context).apply {
        gravity = Gravity.CENTER
        textSize = 14f
        minHeight = (48 * resources.displayMetrics.density).toInt()
        setTextColor(context.getColor(R.color.accent))
        visibility = View.GONE
        setOnClickListener { if (failed) refresh() else loadNext() }
    }

    /**
     * Refresh requests pass through this batcher, built with a 120 value, and then start a
     * first-page read with an empty cursor. While an operation runs, the request is offered back
     * to the batcher instead of reading.
     */
    private val refreshes = ReadInvalidationBatcher<Unit>(owner.scope, 120L) {
        if (owner.operationRunning) retryAfterOperation()
        else start(cursor = "")
    }

    /**
     * A count-only read started after a shared removal; each new removal cancels the previous one.
     */
    private var sharedCountRead: Job? = null
    /**
     * Keys of tasks removed elsewhere. Every later merged page filters them out, so a server page
     * still listing them does not bring them back.
     */
    private val removedSharedKeys = mutableSetOf<String>()
    init {
        // Removal events for another store or account are ignored, as are events that arrive while
        // the page is hidden or on another tab.
        owner.scope.launch {
            SharedDueRemovals.events.collect { removal ->
                if (removal.store == owner.activeStoreId && removal.account == owner.activeAccountId &&
                    visible() && owner.pageView.selectedPageTab == "PENDING_DELIVERY"
                ) {
                    removedSharedKeys += removal.key
                    // The task is dropped from the cached page, the nearby cards and the list view
                    // before counts are reconciled with the server.
                    page = page?.copy(pending = page!!.pending.filterNot { it.taskKey == removal.key })
                    nearby.remove(removal.key)
                    owner.pageView.deliveryListSection.removeSharedTask(removal.key)
                    reconcileSharedCounts()
                }
            }
        }
    }

    /**
     * Re-reads the first pending page only to refresh the header and group counts, leaving the
     * list itself alone. The result is discarded if a page read started meanwhile, the group
     * changed, or the tab is no longer the one returned. If the server answers with a different
     * group than requested, a full read starts that reuses this page instead of loading it again.
     */
    private fun reconcileSharedCounts() {
        sharedCountRead?.cancel()
        val group = currentGroup()
        val expectedGeneration = generation
        sharedCountRead = owner.scope.launch {
            try {
                val pageData = repository.load("PENDING_DELIVERY", group, "")
                if (expectedGeneration != generation || !visible() || currentGroup() != group ||
                    owner.pageView.selectedPageTab != pageData.tab
                ) return@launch
                if (pageData.group != group) {
                    start(cursor = "", reconciledFirstPage = pageData)
                    return@launch
                }
                // Only the header and groups are replaced, so local removals in the pending list
                // survive.
                page = page?.copy(header = pageData.header, groups = pageData.groups)
                owner.pageView.updateSharedPendingCounts(pageData)
                // With no current task in the header, the owner receives null progress.
                pageData.header?.let { header ->
                    owner.onDeliveryActivityProgressChanged(
                        header.currentTask?.let { currentTask ->
                            calculateDeliveryActivityProgress(
                                currentTask.taskKey,
                                header.pendingCount.toInt(),
                                header.pendingPaymentCount.toInt(),
                                header.completedCount.toInt(),
                                true
                            )
                        }
                    )
                }
            } catch (exception: CancellationException) {
                // Rethrown so the coroutine ends as cancelled instead of being logged as a
                // failure.
                throw exception
            } catch (exception: Exception) {
                // A failure is only logged; the counts catch up on the next full read.
                Log.i("SharedDelivery", "Pending counts will refresh on the next read", exception)
            }
        }
    }
    private fun retryAfterOperation() {
        refreshes.offer(setOf(Unit))
    }

    /**
     * Returns false at once when hidden, without queuing the callback. Otherwise it invalidates
     * the running read, shows the loading footer and queues the callback. The read starts later
     * through the batcher, so several refreshes close together share one read and all their
     * callbacks get its result.
     */
    fun refresh(onFinished: (Boolean) -> Unit = {}) {
        if (!visible()) {
            onFinished(false)
            return
        }
        callbacks += onFinished
        generation++
        job?.cancel()
        job = null
        failed = false
        renderFooter(true)
        val tab = owner.pageView.selectedPageTab
        val group = currentGroup()
        // Example: the cached page is group A and the user picks group B. The page becomes null,
        // and an empty page for B that still shows pinned created tasks is applied.
        if (page?.tab != tab || page?.group != group) {
            page = null
            owner.pageView.applyHomePage(createdTasks.render(DeliveryHomePageData("", tab, group, "", null, null)))
        } else {
            owner.pageView.refreshContent()
        }
        refreshes.offer(setOf(Unit))
    }

    /**
     * Once set, the flag stays set until operationFinished or pause. Bumping generation also drops
     * earlier detail loads and count reconciliations. Queued callbacks are not fired here; they
     * wait for the next read.
     */
    fun operationStarted() {
        interruptedByOperation = interruptedByOperation || job?.isActive == true
        generation++
        job?.cancel()
        job = null
    }

    fun operationFinished() {
        if (interruptedByOperation) {
            interruptedByOperation = false
            refresh()
        }
    }

    /**
     * The new task is shown immediately, then a refresh lets a later read verify it. Nothing
     * happens while hidden.
     */
    fun taskCreated(task: CustomerDeliveryTaskData) {
        if (!visible()) return
        generation++
        job?.cancel()
        job = null
        createdTasks.add(task)
        owner.pageView.revealCreatedDelivery(task.toPendingDeliveryCustomer())
        refresh()
    }

    /**
     * Scrolls to a customer's pending task, paging forward until it is found. advance runs after
     * each read. On a hit it scrolls the tagged view fully on screen after layout. On a miss it
     * queues itself and reads the next cursor, and when no cursor is left it shows a toast. A
     * failed read or a hidden page ends the search silently.
     */
    fun locate(customerID: String) {
        fun advance(success: Boolean) {
            if (!success || !visible()) return
            val currentPage = page ?: return
            val task = currentPage.pending.firstOrNull { it.customerId == customerID }
            if (task != null) {
                owner.pageView.post {
                    owner.pageView.findViewWithTag<View>("pending.task.${task.taskKey}")
                        ?.let { view ->
                            view.requestRectangleOnScreen(
                                Rect(
                                    0, 0,
                                    view.width, view.height
                                ),
                                true
                            )
                        }
                }
            } else {
                val cursor = currentPage.nextCursor
                if (cursor.isNullOrEmpty()) Toast.makeText(
                    owner.pageView.context,
                    "该客户已不在当前待办",
                    Toast.LENGTH_SHORT
                )
                    .show()
                else {
                    // finish empties the list before calling handlers, so this queues advance for
                    // the next read only.
                    callbacks += ::advance
                    start(cursor)
                }
            }
        }
        refresh(::advance)
    }

    /**
     * Ignored while a read or operation runs, while hidden, or when no next cursor exists.
     */
    private fun loadNext() {
        if (job?.isActive == true || owner.operationRunning || !visible()) return
        val cursor = page?.nextCursor
        if (!cursor.isNullOrEmpty()) start(cursor)
    }

    /**
     * The ++generation both invalidates older work and becomes this read's token. The token is
     * checked after the load and again after verification, because verification can make network
     * calls. An empty cursor replaces the page; any other cursor appends to the existing page.
     * When hidden, queued callbacks get false.
     */
    private fun start(cursor: String, reconciledFirstPage: DeliveryHomePageData? = null) {
        if (!visible()) {
            finish(false)
            return
        }
        val expectedGeneration = ++generation
        val tab = owner.pageView.selectedPageTab
        val group = currentGroup()
        job?.cancel()
        renderFooter(true)
        owner.pageView.refreshContent()
        job = owner.scope.launch {
            var success = false
            try {
                val incoming = reconciledFirstPage ?: repository.load(tab, group, cursor)
                if (expectedGeneration != generation || !visible() || owner.pageView.selectedPageTab != tab ||
                    currentGroup() != group
                ) return@launch
                // On a first page every pinned task is verified, possibly through detail calls. On
                // later pages, only pinned tasks present in that page count as verified.
                val verifiedTasks = if (cursor.isEmpty()) verifyCreatedTasks(incoming) else {
                    incoming.pending.filter { it.taskKey in createdTasks.keys }.associateBy { it.taskKey }
                }
                if (expectedGeneration != generation || !visible() || owner.pageView.selectedPageTab != tab ||
                    currentGroup() != group
                ) return@launch
                // The result is not applied. The request goes back to the batcher, and finally
                // hands false to the queued callbacks.
                if (owner.operationRunning) {
                    retryAfterOperation()
                    return@launch
                }
                val merged = if (cursor.isEmpty()) incoming else mergeDeliveryHomePages(requireNotNull(page), incoming)
                // Tasks removed elsewhere stay hidden even if the server still returns them.
                val visibleData = merged.copy(pending = merged.pending.filterNot {
                    it.taskKey in removedSharedKeys
                })
                page = visibleData
                failed = false
                renderFooter(false)
                createdTasks.verified(verifiedTasks)
                owner.pageView.applyHomePage(createdTasks.render(visibleData))
                // Progress, the activity title and the quick actions update only when the incoming
                // page carries a header.
                incoming.header?.let { header ->
                    owner.onDeliveryActivityProgressChanged(
                        header.currentTask?.let { currentTask ->
                            calculateDeliveryActivityProgress(
                                currentTask.taskKey,
                                header.pendingCount.toInt(),
                                header.pendingPaymentCount.toInt(),
                                header.completedCount.toInt(),
                                true
                            )
                        }
                    )
                    (owner.context as? MainActivity)
                        ?.let { activity ->
                            activity.selectedNavigationItem?.let { item ->
                                activity.showPageTitle(item)
                                activity.showPageQuickActions(item)
                            }
                        }
                }
                // Nearby gets the in-progress task key (empty unless the header's current task is
                // IN_PROGRESS), the group, each pending task's version, and whether this was a
                // first-page read.
                nearby.update(owner.pageView.homeHeader?.currentTask?.takeIf { it.status == "IN_PROGRESS" }?.taskKey.orEmpty(),
                    visibleData.group, visibleData.pending.associate { it.taskKey to it.version }, cursor.isEmpty())
                // Only the pending tab feeds keys to the promotion highlight; other tabs pass an
                // empty set.
                promotion.afterRefresh(if (visibleData.tab == "PENDING_DELIVERY") visibleData.pending.map { it.taskKey }.toSet() else emptySet())
                success = true
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Errors from stale or hidden reads are dropped. Otherwise the owner handles
                // terminal API failures, and any other error shows the generic message.
                if (expectedGeneration == generation && visible()) {
                    Log.w("DeliveryWorklist", "Unable to read selected delivery page", exception)
                    failed = true
                    renderFooter(false)
                    owner.pageView.refreshContent()
                    if (exception !is ApiException ||
                        !owner.handleTerminalApiFailure(exception)
                    ) {
                        owner.showMessage(
                            R.string.customer_delivery_worklist_failed,
                            MessageType.ERROR
                        )
                    }
                }
            } finally {
                // Only the current read clears job and fires the callbacks; a superseded read
                // leaves them to the read that replaced it.
                if (expectedGeneration == generation) {
                    job = null
                    finish(success)
                }
            }
        }
    }

    /**
     * Maps each pinned key to the card in the page when it is present. Otherwise the key maps to
     * its detail, but only if that task is still PENDING and assigned to the active account. In
     * every other case it maps to null. A 403 or 404 from detail gives null, while any other error
     * propagates and fails the whole read.
     */
    private suspend fun verifyCreatedTasks(
        incoming: DeliveryHomePageData
    ): Map<String, DeliveryPendingCard?> = buildMap {
        for (taskKey in createdTasks.keys) {
            val visibleCard = incoming.pending.firstOrNull { it.taskKey == taskKey }
            put(
                taskKey,
                visibleCard ?: runCatching { repository.detail(taskKey).task }
                    .getOrElse { exception ->
                        if (exception !is ApiException ||
                            exception.statusCode !in setOf(403, 404)
                        ) throw exception
                        null
                    }
                    ?.takeIf {
                        it.status == "PENDING" &&
                            it.assignedUserId == owner.activeAccountId
                    }
                    ?.toCreatedPendingCard()
            )
        }
    }

    /**
     * The payment QR is needed only when includePaymentQr is set, the payment is PENDING, and the
     * method is neither TEXT nor CASH. In that case the QR must be present and prepared by the
     * image repository before onLoaded runs. If it is missing or preparation fails, the exception
     * leads to the payment-snapshot failure message.
     */
    fun operationDetail(
        taskKey: String,
        includePaymentQr: Boolean = false,
        onLoaded: (CustomerDeliveryWorkItemData) -> Unit
    ) {
        loadOperation({
            val detail = repository.detail(taskKey, includePaymentQr)
            if (!includePaymentQr || detail.result?.paymentStatus != "PENDING" ||
                detail.result.paymentMethodType in setOf("TEXT", "CASH")
            ) return@loadOperation detail
            val qr = requireNotNull(detail.paymentQr) { "收款码核验信息缺失" }
            val prepared = (owner.context.applicationContext as ZendaLiaApplication)
                .appContainer.viewedImageRepository
                .preparePaymentQr(owner.activeAccountId, owner.activeStoreId, qr.image())
            check(prepared) { "收款码准备失败，请重试" }
            detail
        }, onLoaded, if (includePaymentQr) R.string.payment_snapshot_download_failed
            else R.string.customer_delivery_worklist_failed)
    }

    /**
     * onFinished runs whether the load succeeds, fails or is cancelled.
     */
    fun completionContext(
        taskKey: String,
        onFinished: () -> Unit = {},
        onFailure: () -> Unit = {},
        onLoaded: (DeliveryCompletionContextPayload) -> Unit
    ) = loadOperation({ repository.completionContext(taskKey) }, onLoaded, onFinished = onFinished,
        onFailure = onFailure)

    /**
     * Shared runner for single operation loads. Results and errors are ignored if generation
     * changed or the page is hidden, but onFinished always runs. A PaymentQrUnavailableException
     * gets its own warning, and onFailure runs only for failures that are reported.
     */
    private fun <T> loadOperation(load: suspend () -> T, onLoaded: (T) -> Unit,
                                  failureMessage: Int = R.string.customer_delivery_worklist_failed,
                                  onFinished: () -> Unit = {}, onFailure: () -> Unit = {}) {
        detailJob?.cancel()
        val expectedGeneration = generation
        detailJob = owner.scope.launch {
            try {
                val loaded = load()
                if (expectedGeneration == generation && visible()) onLoaded(loaded)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (expectedGeneration == generation && visible()) {
                    Log.w("DeliveryWorklist", "Unable to load delivery operation", exception)
                    if (exception !is ApiException || !owner.handleTerminalApiFailure(exception)) owner.showMessage(
                        if (exception is PaymentQrUnavailableException) R.string.payment_snapshot_unavailable else failureMessage,
                        MessageType.WARNING
                    )
                    onFailure()
                }
            } finally {
                onFinished()
            }
        }
    }

    /**
     * Stops nearby, highlighting, pinned tasks, batched refreshes, reads and detail loads, then
     * gives queued callbacks false. The cached page and removed keys are kept.
     */
    fun pause() {
        nearby.pause()
        promotion.clear()
        generation++
        interruptedByOperation = false
        createdTasks.clear()
        refreshes.cancel()
        job?.cancel()
        job = null
        detailJob?.cancel()
        detailJob = null
        finish(false)
    }

    private fun currentGroup() = owner.pageView.selectedPageGroup
    private fun visible() = owner.pageView.isShown && OnlineRefreshBindings.isForeground(owner.context)

    /**
     * The footer shows while loading, after a failure, or when another page exists. It is disabled
     * while loading, so taps cannot start a second read.
     */
    private fun renderFooter(loading: Boolean) {
        footer.visibility = if (loading || failed || !page?.nextCursor.isNullOrEmpty()) View.VISIBLE
            else View.GONE
        footer.isEnabled = !loading
        footer.text = when {
            loading -> owner.context.getString(R.string.customer_loading_more)
            failed -> "加载失败，点击刷新"
            else -> "加载更多"
        }
    }

    /**
     * Copies and clears the list before calling handlers, so one that queues itself, as locate
     * does, waits for the next read.
     */
    private fun finish(success: Boolean) {
        val pending = callbacks.toList()
        callbacks.clear()
        pending.forEach { it(success) }
    }
}
