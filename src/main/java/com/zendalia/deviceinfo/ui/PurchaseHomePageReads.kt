/*
 * Loads the purchase home page for the selected list group in cursor-based pages and feeds each
 * result to the list section, header, nearby cards and promotion highlight. A read goes from
 * refresh through the batcher into startRead's coroutine, and finish then reports the outcome to
 * all queued callbacks. The shared generation counter is bumped by refresh, startRead,
 * acceptTaskVersion and pause, so a coroutine whose captured value no longer matches drops its
 * result. Reads that land while a write job is active are discarded and offered to the batcher
 * again.
 */
package com.zendalia.deviceinfo.ui

import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.zendalia.deviceinfo.OnlineRefreshBindings
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.PurchaseHomePageData
import com.zendalia.deviceinfo.data.PurchaseHomePageRepository
import com.zendalia.deviceinfo.data.ReadInvalidationBatcher
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.PurchaseHomeHeader
import com.zendalia.deviceinfo.data.network.PurchaseHomeTask
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard
import com.zendalia.deviceinfo.nearby.NearbyController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PurchaseHomePageReads(private val view: PurchasePageView) {
    private val repository = PurchaseHomePageRepository(view.customerRepository.api, view.activeStoreId, view.activeAccountId)
    /**
     * The lambdas enable nearby cards only on the visible pending tab, report busy while a write,
     * read or receipt job runs, and require each nearby item to carry a purchase card.
     */
    private val nearby by lazy { NearbyController(view, view.scope, view.customerRepository.api, view.activeAccountId, view.activeStoreId, "PURCHASE", view.purchaseListSection.nearbyCards, { visible() && view.purchaseListSection.currentGroup == PurchaseListGroup.PENDING_PURCHASE }, { writeInProgress() || readJob?.isActive == true || detailJob?.isActive == true }, { view.purchaseListSection.nearbyCard(requireNotNull(it.purchaseCard)) }) }
    val promotion: TaskPromotionHighlight = TaskPromotionHighlight(view) { visible() }
    var header: PurchaseHomeHeader? = null
        private set
    private var page: PurchaseHomePageData? = null
    private var readJob: Job? = null
    private var detailJob: Job? = null
    /**
     * Coroutines compare their captured value with this to decide whether their result is still
     * current.
     */
    private var generation = 0L
    private var failed = false
    /**
     * Set after a server OPERATIONAL_PAGE_CHANGED error so that loadNext refuses the stale cursor
     * until a fresh read succeeds.
     */
    private var cursorInvalid = false
    /**
     * Completions waiting for the current read; finish calls each of them once with the read's
     * outcome.
     */
    private val callbacks = mutableListOf<(Boolean) -> Unit>()
    val footer: TextView = TextView(view.context).apply {
        gravity = Gravity.CENTER; textSize = 14f; minHeight = dp(48); setTextColor(context.getColor(R.color.accent)); visibility = View.GONE
        // After a failure the click restarts from the first page; otherwise it appends the next
        // page.
        setOnClickListener { if (failed) refresh() else loadNext() }
    }
    /**
     * While a write job runs the batcher re-offers itself, so the first-page read waits until
     * every write ends.
     */
    private val refreshes = ReadInvalidationBatcher<Unit>(view.scope, 120L) { if (writeInProgress()) refreshesAfterWrite() else startRead("") }

    private fun refreshesAfterWrite() { refreshes.offer(setOf(Unit)) }

    fun refresh(onFinished: (Boolean) -> Unit = {}) {
        if (!visible()) { onFinished(false); return }
        callbacks += onFinished
        generation += 1
        readJob?.cancel(); readJob = null
        failed = false; cursorInvalid = false
        renderFooter(true)
        val key = view.purchaseListSection.currentGroup.name
        // Switching groups applies an empty placeholder so rows from the previous group are not
        // shown while the new group loads.
        if (page?.tab != key) {
            page = null
            view.purchaseListSection.applyHomePage(PurchaseHomePageData("", key, null, ""))
        } else view.purchaseListSection.refreshCurrentGroup()
        // The read itself starts from the batcher, so several quick refreshes collapse into a
        // single startRead.
        refreshes.offer(setOf(Unit))
    }

    fun locate(customerID: String) {
        // Keeps reading further pages until the customer's pending card is loaded.
        fun advance(success: Boolean) {
            if (!success || !visible()) return
            val loaded = page ?: return
            // Only pages already loaded are searched for the customer's pending row.
            val taskKey = loaded.pending.firstOrNull { it.customerId == customerID }?.taskKey
            if (taskKey != null) {
                view.post { view.findViewWithTag<View>("pending.task.$taskKey")?.let { target -> target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height), true) } }
                return
            }
            if (loaded.nextCursor.isNotEmpty()) {
                // advance registers itself again for the next page, continuing until the row is
                // found or the cursor runs out.
                callbacks += ::advance
                startRead(loaded.nextCursor)
                return
            }
            Toast.makeText(view.context, "该客户已不在当前待办", Toast.LENGTH_SHORT).show()
        }
        refresh(::advance)
    }

    fun loadNext() {
        if (readJob?.isActive == true || !visible()) return
        // An empty cursor means the last page has been loaded.
        val cursor = page?.nextCursor.orEmpty(); if (cursor.isEmpty() || cursorInvalid) return; startRead(cursor)
    }

    private fun startRead(cursor: String) {
        if (!visible()) { finish(false); return }
        val job = ++generation
        val tab = view.purchaseListSection.currentGroup.name
        readJob?.cancel(); renderFooter(true); view.purchaseListSection.refreshCurrentGroup()
        readJob = view.scope.launch {
            var success = false
            try {
                val incoming = repository.load(tab, cursor)
                // Drops the result if a newer read started, the view was hidden, or the group
                // changed during the load.
                if (job != generation || !visible() || view.purchaseListSection.currentGroup.name != tab) return@launch
                if (writeInProgress()) { refreshes.offer(setOf(Unit)); return@launch }
                // An empty cursor replaces the page; any other cursor came from page, so the
                // existing page is non-null and the new page is merged into it.
                val merged = if (cursor.isEmpty()) incoming else mergePurchaseHomePages(requireNotNull(page), incoming)
                incoming.header?.let { header = it; view.applyHomeHeader(it) }
                page = merged; failed = false; cursorInvalid = false; renderFooter(false)
                view.purchaseListSection.applyHomePage(merged); view.updateScrollEffects()
                view.purchaseListSection.nearbyManualMove = nearby::move
                // The last argument is true only for a first-page read.
                nearby.update(runningTask()?.taskKey.orEmpty(), "all", merged.pending.associate { it.taskKey to it.taskVersion }, cursor.isEmpty())
                // Promotion only considers task keys on the pending-purchase tab; other tabs pass
                // an empty set.
                promotion.afterRefresh(if (merged.tab == "PENDING_PURCHASE") merged.pending.map { it.taskKey }.toSet() else emptySet())
                success = true
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                if (job != generation || !visible()) return@launch
                Log.w("PurchaseHomeRead", "Unable to read selected purchase tab", error)
                failed = true; cursorInvalid = error is ApiException && error.code == "OPERATIONAL_PAGE_CHANGED"; renderFooter(false); view.purchaseListSection.refreshCurrentGroup()
                // If the view treats the API failure as terminal, the error flash is skipped.
                if (error is ApiException && view.handleTerminalApiFailure(error)) return@launch
                view.onFlashMessage(R.string.customer_load_failed, MessageType.ERROR)
            } finally {
                // Only the current read clears readJob and completes callbacks; a superseded read
                // leaves both to the newer read.
                if (job == generation) { readJob = null; finish(success) }
            }
        }
    }

    /**
     * A current task is returned only while its status is IN_PROGRESS.
     */
    fun runningTask(): PurchaseHomeTask? = header?.currentTask?.takeIf { it.status == "IN_PROGRESS" }

    fun acceptTaskVersion(taskKey: String, version: Long) {
        val task = header?.currentTask ?: return
        // Versions only move forward: for example, version 4 replaces 3, but version 2 is ignored.
        if (task.taskKey == taskKey && version >= task.version) header = header?.copy(currentTask = task.copy(version = version))
        // Cancelling the read discards any in-flight page that may still carry the older task
        // version.
        generation += 1; readJob?.cancel(); readJob = null
    }

    fun openReceipt(card: PurchaseReceiptCard) {
        // The receipt detail is shown only if no read, pause or version change has bumped
        // generation in the meantime.
        detailJob?.cancel(); val job = generation
        view.onFlashMessage(R.string.customer_loading_more, MessageType.TIP)
        detailJob = view.scope.launch {
            try { val detail = repository.receiptDetail(card); if (job == generation && visible()) view.completedReceiptDetailSheet.showSheet(detail) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { if (job == generation && visible()) { Log.w("PurchaseHomeRead", "Unable to read selected receipt", error); if (error !is ApiException || !view.handleTerminalApiFailure(error)) view.onFlashMessage(R.string.customer_load_failed, MessageType.ERROR) } }
        }
    }

    /**
     * Bumping generation and cancelling every job stops stale results from being applied, and
     * pending callbacks receive false.
     */
    fun pause() { nearby.pause(); promotion.clear(); generation += 1; refreshes.cancel(); readJob?.cancel(); readJob = null; detailJob?.cancel(); detailJob = null; finish(false) }
    /**
     * The footer shows while loading, after a failure, or while more pages remain, and it cannot
     * be clicked during loading.
     */
    private fun renderFooter(loading: Boolean) { footer.visibility = if (loading || failed || !page?.nextCursor.isNullOrEmpty()) View.VISIBLE else View.GONE; footer.isEnabled = !loading; footer.setText(if (loading) R.string.customer_loading_more else if (failed) R.string.customer_delivery_order_retry else R.string.store_notification_load_more) }
    private fun visible(): Boolean = view.isShown && OnlineRefreshBindings.isForeground(view.context)
    private fun writeInProgress(): Boolean = listOf(view.customerTaskOperationJob, view.customerPaymentJob, view.paymentMethodChangeJob, view.paymentCancellationJob).any { it?.isActive == true }
    /**
     * Callbacks are copied before clearing, so one that registers a new callback, like locate's
     * advance, keeps it for the next read.
     */
    private fun finish(success: Boolean) { val completed = callbacks.toList(); callbacks.clear(); completed.forEach { it(success) } }
}

/*
 * Appends a following page of purchase home data onto an earlier one during paged loading.
 */
internal fun mergePurchaseHomePages(
    previous: PurchaseHomePageData,
    next: PurchaseHomePageData,
): PurchaseHomePageData {
    // Both pages must share the tab and business date, and the next page must not carry a header.
    require(
        previous.tab == next.tab &&
            previous.businessDate == next.businessDate &&
            next.header == null,
    )
    // The pages may share no key, so a merge never duplicates a record.
    require(previous.keys.toSet().intersect(next.keys.toSet()).isEmpty())
    // The header comes from previous, and new items go after old ones.
    return previous.copy(
        nextCursor = next.nextCursor,
        pending = previous.pending + next.pending,
        payments = previous.payments + next.payments,
        receipts = previous.receipts + next.receipts,
        cancellations = previous.cancellations + next.cancellations,
        balances = previous.balances + next.balances,
    )
}
