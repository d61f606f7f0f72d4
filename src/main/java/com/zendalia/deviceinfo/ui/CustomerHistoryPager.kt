/*
 * Pages through one customer's history by calling the supplied load function with a cursor and
 * appending each result to pages, while rejecting stale, duplicate or repeated-cursor responses.
 * show and hide attach a single change callback, and reading only happens while the pager is
 * visible. next fetches the following page. invalidate, which history events also trigger, marks
 * the list dirty and reloads it from the start. A generation counter shared by request and
 * cancelRead ensures that only the newest read can change state, and close shuts everything down
 * permanently.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.CustomerHistoryPageData
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerHistorySummaryPayload
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * load receives the cursor after the last page (null for a first page) and whether the total count
 * should be fetched.
 */
class CustomerHistoryPager(
    val customerId: String,
    val type: String,
    summary: CustomerHistorySummaryPayload? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val load: suspend (after: String?, total: Boolean) -> CustomerHistoryPageData,
) {
    var pages = emptyList<CustomerHistoryPageData>()
        private set
    /**
     * Incremented whenever pages are replaced or cleared rather than appended, so a view can tell
     * a reset from growth.
     */
    var revision = 0
        private set
    var invalidationVersion = 0
        private set
    var totalCount: Long? = summary?.totalCount
        private set
    val loadedCount get() = pages.sumOf { it.ids.size }
    /**
     * False when no pages are loaded or the last page has no next cursor.
     */
    val hasMore get() = pages.lastOrNull()?.nextCursor != null
    var available = summary?.available ?: true
        private set
        get() = field
    private val summaryObservers = linkedMapOf<Any, () -> Unit>()
    /**
     * Registered at construction and released only by close; each event launches invalidate on the
     * scope.
     */
    private val stopHistoryEvents = OnlineDataSignals.observeCustomerHistory(customerId) {
        scope.launch { invalidate() }
    }
    var loading = false
        private set
    var scrollY = 0

    private var changed: (() -> Unit)? = null
    private var visible = false
    private var closed = false
    var dirty = false
        private set
    var failed = false
        private set
    /**
     * Each read takes a ticket from this counter, and cancelRead advances it so older reads
     * discard their results.
     */
    private var generation = 0
    var initialized = false
        private set
    private var job: Job? = null

    fun observeSummary(owner: Any, observer: () -> Unit) {
        summaryObservers[owner] = observer
        // The observer is called at once, so it starts in sync with the current state.
        observer()
    }

    fun removeSummaryObserver(owner: Any) {
        summaryObservers.remove(owner)
    }

    private fun notifyChanged() {
        changed?.invoke()
        // The values are copied first so an observer can remove itself during notification.
        summaryObservers.values.toList().forEach { it() }
    }

    fun show(observer: () -> Unit) {
        if (closed) return
        visible = true
        changed = observer
        notifyChanged()
        if (!initialized || dirty) request(first = true)
    }

    fun hide() {
        visible = false
        changed = null
        // Defer cancelling so an immediate show() keeps the running read.
        scope.launch {
            yield()
            if (!visible) cancelRead()
        }
    }

    /**
     * Restarts from the first page when nothing has loaded yet or the data is dirty.
     */
    fun next() = request(first = !initialized || dirty)

    fun invalidate() {
        if (closed) return
        invalidationVersion += 1
        dirty = true
        totalCount = null
        cancelRead()
        notifyChanged()
        if (visible) request(first = true, debounced = true)
    }

    fun updateSummary(summary: CustomerHistorySummaryPayload?) {
        summary ?: return
        if (closed) return
        available = summary.available
        totalCount = summary.totalCount
        if (!available) {
            cancelRead()
            pages = emptyList()
            initialized = false
            revision += 1
        }
        notifyChanged()
    }

    private fun request(first: Boolean, debounced: Boolean = false) {
        // At most one read runs at a time, and paging stops once the last page has no cursor.
        if (closed || !visible || !available || job?.isActive == true || (!first && !hasMore)) return
        val ticket = ++generation
        val after = if (first) null else pages.last().nextCursor
        loading = true
        failed = false
        notifyChanged()
        job = scope.launch {
            try {
                // Waits 220 ms on invalidation, so events that arrive in a burst cancel one
                // another before any load starts.
                if (debounced) delay(220)
                // Asks for a total only when none is known.
                val data = load(after, totalCount == null)
                if (closed || !visible || ticket != generation) return@launch
                val old = if (first) emptyList() else pages
                val oldIds = old.flatMap(CustomerHistoryPageData::ids).toSet()
                // A duplicate id or a repeated cursor throws IllegalArgumentException, which the
                // generic catch below turns into failed.
                require(data.ids.none(oldIds::contains)) { "历史续页记录重复" }
                // The next cursor must move forward and never repeat an earlier one.
                require(data.nextCursor == null || data.nextCursor != after && old.none { it.nextCursor == data.nextCursor })
                pages = old + data
                if (first) {
                    revision += 1
                    scrollY = 0
                }
                data.totalCount?.let { totalCount = it }
                initialized = true
                dirty = false
            } catch (error: CancellationException) {
                // Rethrown so cancellation propagates instead of being reported as a failure.
                throw error
            } catch (error: Exception) {
                if (ticket == generation && !closed && visible) {
                    failed = true
                    // An access rejection (HTTP 401 or 403) clears the pages and blocks further
                    // reads until updateSummary reports the history as available.
                    if (error is ApiException && error.statusCode in setOf(401, 403)) {
                        available = false
                        totalCount = null
                        pages = emptyList()
                        initialized = false
                        revision += 1
                    } else if (error is ApiException && error.code in setOf("CUSTOMER_ORDER_CONFLICT", "INVALID_CURSOR")) {
                        dirty = true
                        totalCount = null
                    }
                }
            } finally {
                // A superseded read leaves these fields alone, because cancelRead has already
                // reset them.
                if (ticket == generation && !closed) {
                    loading = false
                    job = null
                    notifyChanged()
                }
            }
        }
    }

    private fun cancelRead() {
        generation += 1
        job?.cancel()
        job = null
        loading = false
    }

    fun close() {
        closed = true
        visible = false
        changed = null
        stopHistoryEvents()
        summaryObservers.clear()
        cancelRead()
        pages = emptyList()
        totalCount = null
        // After this the scope accepts no new coroutines, so the pager cannot be reused.
        scope.cancel()
    }
}
