/*
 * Runs one store's inventory detail page. It loads the store's inventory history, builds a
 * StoreInventoryPageView from it, and switches the shared DetailPageView between a read-only
 * layout and an editing layout. Entering edit mode needs write permission and a process-status
 * check from StoreProcessRepository. Saving submits a snapshot and merges the returned record into
 * the cached history. All work runs in one main-thread scope. show() opens the page, and release()
 * cancels that scope for good, so later launches from this instance never start.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.StoreProcessRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NewStoreSetupKind
import com.zendalia.deviceinfo.ui.StoreInventoryPageView
import com.zendalia.deviceinfo.ui.StoreInventoryRecord
import com.zendalia.deviceinfo.ui.StoreInventorySnapshot
import com.zendalia.deviceinfo.ui.canWriteStoreInventory
import com.zendalia.deviceinfo.ui.createStoreInventorySnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class StoreInventoryPageCoordinator(
    private val context: Context,
    private val detailPageView: DetailPageView,
    private val processRepository: StoreProcessRepository,
    private val onPageOpened: () -> Unit,
    private val onPageClosed: () -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val repository: StoreBusinessRepository,
    private val activeStoreId: String,
    private val onSetupCompleted: (NewStoreSetupKind) -> Unit
) {
    /**
     * SupervisorJob keeps one failed load or save from cancelling its siblings or the scope.
     * Main.immediate runs UI updates inline when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val messageDialog = ActionMessageDialog(context)
    /**
     * The page this coordinator currently owns. Async results compare against it with === and are
     * dropped if their page has been closed or replaced.
     */
    private var activePageView: StoreInventoryPageView? = null
    private var loadJob: Job? = null
    private var editCheckJob: Job? = null
    /**
     * Non-null only while a page is open. It lets saveInventory return to the read-only layout
     * without capturing the local closure.
     */
    private var showReadOnlyMode: (() -> Unit)? = null
    /**
     * Newest-first history kept as the base that each saved record is merged into.
     */
    private var currentHistory: List<StoreInventoryRecord> = emptyList()

    /**
     * Cancels any pending edit check and earlier load before reloading, so a stale result cannot
     * open a second page. Fetching and mapping fail separately, and both report the same
     * load-failed message.
     */
    fun show() {
        editCheckJob?.cancel()
        messageDialog.dismiss()
        loadJob?.cancel()
        loadJob = scope.launch {
            val loadedHistory = try {
                repository.loadInventoryHistory(activeStoreId)
            } catch (e: Exception) {
                handleDataFailure(e, R.string.store_inventory_load_failed)
                return@launch
            }
            val initialHistory = try {
                loadedHistory.map { it.toStoreInventoryRecord() }
            } catch (e: Exception) {
                handleDataFailure(e, R.string.store_inventory_load_failed)
                return@launch
            }
            showLoadedPage(initialHistory)
        }
    }

    /**
     * Closes the dialog and view, then cancels the scope. Nothing launched afterwards will run.
     */
    fun release() {
        messageDialog.dismiss()
        activePageView?.release()
        activePageView = null
        showReadOnlyMode = null
        scope.cancel()
    }

    private fun showLoadedPage(initialHistory: List<StoreInventoryRecord>) {
        currentHistory = initialHistory
        // Treats the first record as the latest, which relies on the history being newest-first.
        // An empty history falls back to a snapshot built from an empty map.
        val latestRecord = initialHistory.firstOrNull()
        val initialSnapshot = latestRecord?.snapshot ?: createStoreInventorySnapshot(emptyMap())
        // The save callback needs the view it belongs to, so the view is assigned after construction.
        lateinit var pageView: StoreInventoryPageView
        pageView = StoreInventoryPageView(
            context = context,
            snapshot = initialSnapshot,
            footerText = "",
            initialHistory = initialHistory,
            onSaveRequested = { snapshot, remark -> saveInventory(pageView, snapshot, remark) }
        )
        activePageView = pageView

        lateinit var showReadOnlyPage: () -> Unit
        lateinit var showEditingPage: () -> Unit
        // Closes only this page. activePageView is cleared only if it still points at this view,
        // so a page opened later is not detached.
        val releasePage = {
            editCheckJob?.cancel()
            messageDialog.dismiss()
            pageView.release()
            if (activePageView === pageView) activePageView = null
            showReadOnlyMode = null
            onPageClosed()
        }
        // Re-evaluates write permission every time it is shown. Without permission, Back fills the
        // width and is the only action. With permission, Back becomes secondary next to a primary
        // edit action.
        showReadOnlyPage = {
            val canWrite = canWriteStoreInventory(context, activeStoreId)
            pageView.setEditing(false)
            detailPageView.showPage(
                title = context.getString(R.string.management_store_inventory),
                content = pageView,
                onOnlineRefresh = {
                    if (loadJob?.isActive != true) {
                        loadJob = scope.launch {
                            try {
                                val loadedHistory = repository.loadInventoryHistory(activeStoreId)
                                    .map { it.toStoreInventoryRecord() }
                                // The page may have closed or been replaced during the suspend, so
                                // results are applied only to a live, visible page.
                                if (activePageView === pageView && pageView.isShown) {
                                    currentHistory = loadedHistory
                                    pageView.refreshConfirmedHistory(loadedHistory)
                                }
                            } catch (e: Exception) {
                                handleDataFailure(e, R.string.store_inventory_load_failed)
                            }
                        }
                    }
                },
                bottomActions = listOf(
                    DetailPageBottomAction(
                        text = context.getString(R.string.action_back),
                        onClick = releasePage,
                        secondary = canWrite
                    )
                ).plus(
                    if (canWrite) {
                        listOf(
                            DetailPageBottomAction(
                                text = context.getString(R.string.store_inventory_edit_information),
                                onClick = { requestEditing(pageView, showEditingPage) },
                                primary = true
                            )
                        )
                    } else {
                        emptyList()
                    }
                ),
                onBack = releasePage
            )
        }
        // Cancel and Back return to the read-only layout without closing the page, because of
        // closesPage = false. Save only opens the view's confirmation, which later reaches
        // saveInventory through onSaveRequested.
        showEditingPage = {
            pageView.setEditing(true)
            detailPageView.showPage(
                title = context.getString(R.string.management_store_inventory),
                content = pageView,
                bottomActions = listOf(
                    DetailPageBottomAction(
                        text = context.getString(R.string.action_cancel),
                        onClick = showReadOnlyPage,
                        secondary = true
                    ),
                    DetailPageBottomAction(
                        text = context.getString(R.string.store_inventory_save_action),
                        onClick = pageView::showSaveConfirmation,
                        primary = true
                    )
                ),
                onBack = showReadOnlyPage
            )
        }

        // Published so saveInventory can switch back to read-only after a successful save.
        showReadOnlyMode = showReadOnlyPage
        onPageOpened()
        showReadOnlyPage()
    }

    /**
     * Permission is checked before any network call. Taps are ignored while a check is still
     * running, so the warning or edit switch happens at most once per check.
     */
    private fun requestEditing(
        pageView: StoreInventoryPageView,
        showEditingPage: () -> Unit
    ) {
        if (!canWriteStoreInventory(context, activeStoreId)) return
        if (editCheckJob?.isActive == true) return
        editCheckJob = scope.launch {
            val processState = try {
                processRepository.current(activeStoreId)
            } catch (e: Exception) {
                // A warning is shown only if this page is still visible. Otherwise a cancellation
                // is rethrown and any other error is dropped silently.
                if (activePageView === pageView && pageView.isShown) {
                    handleDataFailure(e, R.string.store_inventory_business_check_failed)
                } else if (e is CancellationException) {
                    throw e
                }
                return@launch
            }
            try {
                // A null state or null process counts as not running, so it allows editing. Only
                // the exact status "RUNNING" blocks it.
                val isRunning = processState?.process?.status == "RUNNING"
                // Re-checked after the suspend, because the user may have left the page meanwhile.
                if (activePageView !== pageView || !pageView.isShown) return@launch
                if (isRunning) {
                    messageDialog.showMessage(
                        ActionMessageDialogConfig(
                            type = MessageType.WARNING,
                            message = context.getString(R.string.store_inventory_requires_closed),
                            buttonSet = DialogButtonSet.CONFIRM
                        )
                    )
                } else {
                    showEditingPage()
                }
            } catch (e: Exception) {
                if (activePageView === pageView && pageView.isShown) {
                    handleDataFailure(e, R.string.store_inventory_business_check_failed)
                } else if (e is CancellationException) {
                    throw e
                }
            }
        }
    }

    private fun saveInventory(
        pageView: StoreInventoryPageView,
        snapshot: StoreInventorySnapshot,
        remark: String
    ) {
        // Permission is checked again at save time, since it may have changed after editing began.
        if (!canWriteStoreInventory(context, activeStoreId)) return
        scope.launch {
            try {
                val savedRecord = repository.saveInventory(activeStoreId, snapshot.toSubmissionData(remark))
                    .toStoreInventoryRecord()
                // Reported even if the page has since closed, because the save itself succeeded.
                onSetupCompleted(NewStoreSetupKind.STORE_INVENTORY)
                // distinctBy keeps the first occurrence, so the freshly saved record replaces any
                // stale copy with the same id. Sorting is newest recordedAt first, ties broken by
                // higher id. Example: saved id 7 at 200 merged with [7 at 150, 5 at 180] gives [7
                // at 200, 5 at 180].
                currentHistory = (listOf(savedRecord) + currentHistory)
                    .distinctBy { it.id }
                    .sortedWith(compareByDescending<StoreInventoryRecord> { it.recordedAtEpochMillis }.thenByDescending { it.id })
                // History and layout are updated only for the page that started the save.
                if (activePageView === pageView) {
                    pageView.showSavedHistory(snapshot, currentHistory)
                    showReadOnlyMode?.invoke()
                    showMessage(context.getString(R.string.store_inventory_saved), MessageType.TIP)
                }
            } catch (e: Exception) {
                handleDataFailure(e, R.string.store_inventory_save_failed)
            }
        }
    }

    /**
     * Rethrowing CancellationException lets a cancelled coroutine end as cancelled instead of
     * showing a warning. The message is the ApiException's text when non-blank, otherwise the
     * given fallback string.
     */
    private fun handleDataFailure(error: Exception, fallbackMessageRes: Int) {
        if (error is CancellationException) throw error
        val message = (error as? ApiException)?.message
            ?.ifBlank { context.getString(fallbackMessageRes) }
            ?: context.getString(fallbackMessageRes)
        showMessage(message, MessageType.WARNING)
    }
}
