/*
 * Drives one detail page showing a store's daily balance: show() marks it open, tells the host and
 * starts a load that draws a loading page, then a loaded page or a failure page with retry. Loads
 * and refreshes share one job slot, so starting either cancels any request still running. isOpen
 * is checked again after each request, so a late result never redraws a closed page. API failures
 * the host calls terminal close the page, while other failures show a warning. After release(),
 * the cancelled scope never runs later loads.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.StoreDailyBalanceData
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.BusinessOpeningCheckStatusView
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.StoreDailyBalancePageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class StoreDailyBalancePageCoordinator(
    private val context: Context,
    private val detailPageView: DetailPageView,
    private val repository: StoreBusinessRepository,
    private val activeStoreId: String,
    private val runProtectedOperation: (() -> Unit) -> Unit,
    private val handleTerminalApiFailure: (ApiException) -> Boolean,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val showMessage: (String, MessageType) -> Unit
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the main dispatcher
     * keeps isOpen and view calls on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var loadJob: Job? = null
    private var isOpen = false

    fun show() {
        // A repeated show() while open does nothing, so onPageOpened fires once per opening.
        if (isOpen) return
        isOpen = true
        onPageOpened()
        loadData()
    }

    fun isPageOpen(): Boolean = isOpen

    fun dismiss() {
        if (!isOpen) return
        // The load is cancelled first so its handlers cannot redraw or message after the page is
        // gone.
        loadJob?.cancel()
        isOpen = false
        detailPageView.dismissPage()
        onPageClosed()
    }

    fun release() {
        loadJob?.cancel()
        isOpen = false
        // Unlike dismiss(), this neither closes the view nor calls onPageClosed.
        scope.cancel()
    }

    private fun loadData() {
        if (!isOpen) return
        // Cancels an earlier load, for example when retry is tapped while one is still running, so
        // only the newest result is shown.
        loadJob?.cancel()
        showLoadingPage()
        loadJob = scope.launch {
            try {
                val snapshot = repository.loadDailyBalance(activeStoreId)
                // The page may have closed while the request was suspended, so the result is drawn
                // only if it is still open.
                if (isOpen) showLoadedPage(snapshot)
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of counting as a load
                // failure.
                throw error
            } catch (error: ApiException) {
                // A true result means the host took over the error, so the page closes without a
                // warning.
                if (handleTerminalApiFailure(error)) {
                    dismiss()
                    return@launch
                }
                if (isOpen) {
                    showLoadFailurePage()
                    // A null or blank server message falls back to the generic failure text.
                    showMessage(
                        error.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.store_daily_balance_load_failed),
                        MessageType.WARNING
                    )
                }
            } catch (_: Exception) {
                if (isOpen) {
                    showLoadFailurePage()
                    showMessage(context.getString(R.string.store_daily_balance_load_failed), MessageType.WARNING)
                }
            }
        }
    }

    private fun showLoadingPage() {
        detailPageView.showPage(
            title = context.getString(R.string.store_daily_balance_page_title),
            content = BusinessOpeningCheckStatusView(context, R.string.store_daily_balance_loading),
            bottomActions = listOf(backAction())
        ) { dismiss() }
    }

    private fun showLoadFailurePage() {
        detailPageView.showPage(
            title = context.getString(R.string.store_daily_balance_page_title),
            content = BusinessOpeningCheckStatusView(context, R.string.store_daily_balance_load_failed),
            bottomActions = listOf(
                backAction(),
                DetailPageBottomAction(context.getString(R.string.business_opening_check_retry), {
                    // Retry runs only through runProtectedOperation, which decides if and when
                    // loadData is called.
                    runProtectedOperation { loadData() }
                })
            )
        ) { dismiss() }
    }

    /**
     * The content view gets refreshData for its own refreshes, and a pull-refresh rebuilds the
     * whole page, while a null result leaves the current page as it is.
     */
    private fun showLoadedPage(snapshot: StoreDailyBalanceData) {
        detailPageView.showPage(
            title = context.getString(R.string.store_daily_balance_page_title),
            content = StoreDailyBalancePageView(context, snapshot, ::refreshData),
            bottomActions = listOf(backAction()),
            onOnlineRefresh = {
                refreshData { refreshed ->
                    if (refreshed != null) showLoadedPage(refreshed)
                }
            }
        ) { dismiss() }
    }

    /**
     * Unlike loadData, this shows no loading page and keeps the current page on failure, passing
     * null instead; onComplete is skipped when the page closes mid-request or a terminal failure
     * closes it.
     */
    private fun refreshData(onComplete: (StoreDailyBalanceData?) -> Unit) {
        if (!isOpen) {
            onComplete(null)
            return
        }
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                val refreshed = repository.loadDailyBalance(activeStoreId)
                if (isOpen) onComplete(refreshed)
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiException) {
                if (handleTerminalApiFailure(error)) {
                    dismiss()
                    return@launch
                }
                if (isOpen) {
                    showMessage(
                        error.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.store_daily_balance_load_failed),
                        MessageType.WARNING
                    )
                    onComplete(null)
                }
            } catch (_: Exception) {
                if (isOpen) {
                    showMessage(context.getString(R.string.store_daily_balance_load_failed), MessageType.WARNING)
                    onComplete(null)
                }
            }
        }
    }

    /**
     * Each page's back button and close callback both end in dismiss().
     */
    private fun backAction(): DetailPageBottomAction =
        DetailPageBottomAction(context.getString(R.string.action_back), { dismiss() }, secondary = true)
}
