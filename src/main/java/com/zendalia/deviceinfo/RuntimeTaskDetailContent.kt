/*
 * Builds the detail page for one task, either a delivery page or a purchase page, and drives its
 * paged reads. The constructor picks the page view from the initial header's task type. It then
 * wires two TaskDetailReadSession instances: one for the selected tab's cards and one for the
 * purchase temporary-balance section, each with its own footer. Tab switches, refreshes and pauses
 * bump a shared receipt generation and cancel the receipt job, so late receipt results are
 * dropped. Loading and failure flags from both sessions are merged into one pair for the caller,
 * and detaching the view closes the review revision controller.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.data.StorePurchaseReceipt
import com.zendalia.deviceinfo.data.TaskDetailHeaderData
import com.zendalia.deviceinfo.data.TaskDetailPageData
import com.zendalia.deviceinfo.data.TaskDetailPageRepository
import com.zendalia.deviceinfo.data.TaskDetailReadSession
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard
import com.zendalia.deviceinfo.ui.DeliveryTaskDetailPageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PurchaseListGroup
import com.zendalia.deviceinfo.ui.PurchaseTaskDetailPageView
import com.zendalia.deviceinfo.ui.PurchaseTaskTemporaryBalanceTotals
import com.zendalia.deviceinfo.ui.toCompletedBalance
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Exactly one of deliveryView and purchaseView is set during init. Every public method dispatches
 * through whichever one exists.
 */
class RuntimeTaskDetailContent(
    context: Context,
    private val scope: CoroutineScope,
    private val repository: TaskDetailPageRepository,
    initial: TaskDetailPageData,
    private val showMessage: (Int, MessageType) -> Unit,
    private val showReceipt: (StorePurchaseReceipt) -> Unit,
    private val onHeader: (TaskDetailHeaderData) -> Unit,
    private val handleTerminalApiFailure: (ApiException) -> Boolean,
    private val onRefreshState: (Boolean, Boolean) -> Unit = { _, _ -> },
    history: Boolean = false
) {
    private val taskKey = initial.taskKey
    // refreshed is refreshSilently, so an applied review revision reloads the page without the
    // visible refresh indicator.
    private val reviewRevision = DeliveryReviewRevisionController(
        context = context,
        scope = scope,
        repository = repository.deliveryReviews,
        runtimeKey = taskKey,
        history = history,
        refreshed = ::refreshSilently
    )
    val view: View
    // Slot 0 holds the main session's loading/failed pair and slot 1 the balance session's. Both
    // start false.
    private val refreshStates = Array(2) { false to false }
    private var deliveryView: DeliveryTaskDetailPageView? = null
    private var purchaseView: PurchaseTaskDetailPageView? = null
    // These are lateinit because their callbacks call other members and they are created after the
    // page views. pause checks isInitialized before touching them.
    private lateinit var reads: TaskDetailReadSession
    private lateinit var balanceReads: TaskDetailReadSession
    private var receiptJob: Job? = null

    // Bumped on every new read so stale receipt results are dropped.
    private var receiptGeneration = 0L
    // Separate footers let each session show its own load-more, loading or retry state.
    private val footer = createFooter(context)
    private val balanceFooter = createFooter(context)

    init {
        // The initial page must carry a header; otherwise construction throws
        // IllegalArgumentException.
        val header = requireNotNull(initial.header)
        // Any task type other than "DELIVERY" gets the purchase page.
        if (header.task.taskType == "DELIVERY") {
            val page = DeliveryTaskDetailPageView(
                context = context,
                initial = header,
                onRefreshRequested = { refresh(onFinished = it) },
                onRefreshCompleted = {
                    showMessage(R.string.delivery_refresh_completed, MessageType.TIP)
                },
                history = history,
                onCompletedDetails = reviewRevision::open
            )
            deliveryView = page
            view = page
            // The delivery page takes its footer after construction, while the purchase page takes
            // it as a constructor argument.
            page.attachPageFooter(footer)
        } else {
            // valueOf throws IllegalArgumentException when initial.tab is not the name of a
            // PurchaseListGroup constant.
            val listGroup = PurchaseListGroup.valueOf(initial.tab)
            val page = PurchaseTaskDetailPageView(
                context = context,
                initial = header,
                onCompletedReceiptDetail = showReceipt,
                onRefreshRequested = { refresh(onFinished = it) },
                onRefreshCompleted = {
                    showMessage(R.string.purchase_refresh_completed, MessageType.TIP)
                },
                pageFooter = footer,
                onReceiptSummaryDetail = ::openReceipt,
                history = history,
                initialGroup = listGroup
            )
            purchaseView = page
            view = page
        }
        view.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit
                override fun onViewDetachedFromWindow(view: View) {
                    reviewRevision.close()
                }
            }
        )

        // The main session starts from the already loaded initial page, so no read happens until a
        // refresh, tab change or loadMore.
        reads = TaskDetailReadSession(
            scope = scope,
            initial = initial,
            initialTab = initial.tab,
            load = ::load,
            onPage = { page, replaceHeader ->
                deliveryView?.applyTaskPage(page)
                purchaseView?.applyTaskPage(page)
                if (replaceHeader) page.header?.let(onHeader)
                if (replaceHeader && !reads.isSilentRefreshing && page.tab == "COMPLETED" &&
                    purchaseView?.balanceSection?.isExpanded == true
                ) {
                    balanceReads.refresh()
                }
            },
            onClear = {
                deliveryView?.clearTabCards()
                purchaseView?.clearTabCards()
            },
            onState = { loading, retry, showLoading ->
                renderFooter(footer, loading, retry, showLoading)
                redrawFooter()
            },
            onError = ::reportReadFailure,
            onSilentError = ::reportSilentReadFailure,
            onReadStatus = { loading, failed ->
                updateRefreshState(0, loading, failed)
            }
        )
        // The balance session starts with no data and reads the TEMPORARY_BALANCE tab. Its onPage
        // requires purchaseView, header temporaryBalances and page.purchase, and throws if any is
        // missing.
        balanceReads = TaskDetailReadSession(
            scope = scope,
            initial = null,
            initialTab = "TEMPORARY_BALANCE",
            load = ::load,
            onPage = { page, replaceHeader ->
                val currentPurchaseView = requireNotNull(purchaseView)
                if (replaceHeader) page.header?.let { header ->
                    val balances = requireNotNull(header.temporaryBalances)
                    // Income and expense are converted to BigDecimal before the summary totals are
                    // bound.
                    currentPurchaseView.balanceSection.bindSummary(
                        PurchaseTaskTemporaryBalanceTotals(
                            income = balances.income.toBigDecimal(),
                            expense = balances.expense.toBigDecimal()
                        )
                    )
                    onHeader(header)
                }
                currentPurchaseView.balanceSection.bind(
                    requireNotNull(page.purchase).balances.map { it.toCompletedBalance() }
                )
            },
            onClear = { purchaseView?.balanceSection?.bind(emptyList()) },
            onState = { loading, retry, showLoading ->
                renderFooter(balanceFooter, loading, retry, showLoading)
                purchaseView?.balanceSection?.redrawPageFooter()
            },
            onError = ::reportReadFailure,
            onSilentError = ::reportSilentReadFailure,
            onReadStatus = { loading, failed ->
                updateRefreshState(1, loading, failed)
            }
        )

        footer.setOnClickListener { reads.loadMore() }
        balanceFooter.setOnClickListener { balanceReads.loadMore() }
        // Same steps as refresh, without a completion callback.
        val tabSelected = {
            receiptGeneration += 1
            receiptJob?.cancel()
            balanceReads.pause()
            reads.refresh(selectedTab())
        }
        deliveryView?.onTabReadRequested = tabSelected
        purchaseView?.onTabReadRequested = tabSelected
        deliveryView?.onPauseReads = ::pause
        purchaseView?.onPauseReads = ::pause
        purchaseView?.balanceSection?.let { balances ->
            balances.setPageFooter(balanceFooter)
            // Expanding clears the list and starts a fresh balance read; collapsing stops balance
            // reads.
            balances.setOnExpansionChanged { expanded ->
                if (expanded) {
                    balances.bind(emptyList())
                    balanceReads.refresh()
                } else balanceReads.pause()
            }
        }
        // The footer starts visible only when the initial page reports a next cursor.
        renderFooter(footer, loading = false, retryRequired = false, showLoading = initial.nextCursor.isNotEmpty())
        deliveryView?.applyTaskPage(initial)
        purchaseView?.applyTaskPage(initial)
    }

    private suspend fun load(tab: String, cursor: String): TaskDetailPageData {
        return repository.load(taskKey, tab, cursor)
    }

    private fun selectedTab(): String {
        // The delivery view is checked first; if neither view exists, requireNotNull throws.
        return deliveryView?.selectedTab ?: requireNotNull(purchaseView).selectedTab
    }

    // Invalidates pending receipt results and stops balance reads before reloading the selected
    // tab. onFinished is passed through to the session.
    fun refresh(onFinished: (Boolean) -> Unit = {}) {
        receiptGeneration += 1
        receiptJob?.cancel()
        balanceReads.pause()
        reads.refresh(selectedTab(), onFinished)
    }

    fun refreshSilently() {
        // The balance list is refreshed silently only when the main silent read reported a change,
        // COMPLETED is selected and the balance section is expanded.
        reads.refreshSilently { updated ->
            if (updated && selectedTab() == "COMPLETED" && purchaseView?.balanceSection?.isExpanded == true) {
                balanceReads.refreshSilently()
            }
        }
    }

    fun requestRefresh() {
        deliveryView?.requestRefresh()
        purchaseView?.requestRefresh()
    }

    // Also cancels any receipt request, so a receipt fetched after pausing is never shown.
    fun pause() {
        receiptGeneration += 1
        receiptJob?.cancel()
        if (::reads.isInitialized) reads.pause()
        if (::balanceReads.isInitialized) balanceReads.pause()
    }

    // The flags are ORed across both slots. For example, main (true, false) and balance (false,
    // true) report (true, true) to onRefreshState.
    private fun updateRefreshState(index: Int, loading: Boolean, failed: Boolean) {
        refreshStates[index] = loading to failed
        onRefreshState(refreshStates.any { it.first }, refreshStates.any { it.second })
    }

    private fun redrawFooter() {
        deliveryView?.redrawPageFooter()
        purchaseView?.redrawPageFooter()
    }

    private fun openReceipt(card: PurchaseReceiptCard) {
        // Throws IllegalArgumentException for a card belonging to another task.
        require(card.taskKey == taskKey)
        // The generation is captured at launch. If a tab switch later bumps receiptGeneration from
        // 3 to 4, the result for 3 is ignored.
        val generation = ++receiptGeneration
        receiptJob?.cancel()
        receiptJob = scope.launch {
            try {
                val receipt = repository.receiptDetail(card)
                // The receipt is shown only if no newer request or reset happened and the page is
                // still on screen.
                if (generation == receiptGeneration && view.isShown) {
                    showReceipt(receipt)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == receiptGeneration && view.isShown) {
                    reportReadFailure(error)
                }
            }
        }
    }

    // When handleTerminalApiFailure returns true for an ApiException, it has dealt with the error
    // and no message is shown; any other failure shows the generic load error.
    private fun reportReadFailure(error: Exception) {
        if (error is ApiException && handleTerminalApiFailure(error)) return
        showMessage(R.string.customer_load_failed, MessageType.ERROR)
    }

    // Background failures are only logged, unless handled as terminal API failures.
    private fun reportSilentReadFailure(error: Exception) {
        if (error is ApiException && handleTerminalApiFailure(error)) return
        Log.w("TaskDetail", "Background task page refresh failed", error)
    }

    private fun renderFooter(
        target: TextView,
        loading: Boolean,
        retryRequired: Boolean,
        showLoading: Boolean
    ) {
        // The footer shows while loading, when a retry is needed, or when more pages exist. It is
        // disabled during loading so clicks cannot start overlapping loadMore calls.
        target.isVisible = loading || retryRequired || showLoading
        target.isEnabled = !loading
        target.setText(
            when {
                loading -> R.string.customer_loading_more
                retryRequired -> R.string.customer_delivery_order_retry
                else -> R.string.store_notification_load_more
            }
        )
    }

    private fun createFooter(context: Context): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 14f
            // 48dp is converted to pixels and rounded. At density 2.75 this gives 132.5, which
            // truncates to 132.
            minHeight = (48 * resources.displayMetrics.density + 0.5f).toInt()
            setTextColor(context.getColor(R.color.accent))
            isVisible = false
        }
    }

}
