/*
 * Refreshes online data for the selected main page, but only for one account and store. refresh()
 * takes one of three paths. It hands off to the detail page when that is visible, queues one rerun
 * if a job is already active, and otherwise launches a job. A generation ticket lets pause() make
 * a running job stale, so its finally block neither clears a newer job nor reruns. close() cancels
 * everything.
 */
package com.zendalia.deviceinfo

import android.util.Log
import com.zendalia.deviceinfo.navigation.AppPermission
import com.zendalia.deviceinfo.ui.DetailPageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class MainOnlineRefreshController(
  private val activity: MainActivity,
  private val accountId: String,
  private val storeId: String,
  private val detail: DetailPageView
) {
  /**
   * With SupervisorJob, one failed launch does not cancel the scope. Main.immediate keeps the
   * shared fields on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  private var refreshJob: Job? = null

  /**
   * Many refresh calls made during a job collapse into a single rerun.
   */
  private var refreshAgain = false

  private var generation = 0

  fun refresh() {
    if (detail.isPageVisible) {
      pause()
      detail.refreshOnline()
      return
    }
    if (refreshJob?.isActive == true) {
      refreshAgain = true
      return
    }
    // Example: a job starts with ticket 1, and pause() then raises generation to 2. In the job's
    // finally, 1≠2, so it leaves refreshJob and refreshAgain alone.
    val ticket = ++generation
    refreshJob = scope.launch {
      try {
        val container = activity.appContainer()
        val session = container.sessionRepository.loadVerifiedSession() ?: return@launch
        // The job quits silently if the verified session now belongs to another user or store.
        if (session.userId != accountId || session.activeStoreId != storeId) return@launch
        container.onlineRequestRecovery.recoverPending()
        when (activity.selectedNavigationItem?.permission) {
          AppPermission.DELIVERY -> activity.customerDeliveryWorklistCoordinator.refresh(false)
          AppPermission.PURCHASE -> activity.purchasePageView.refreshCustomerTasks()
          AppPermission.CUSTOMER -> activity.customerPageView.refreshCustomerTaskSnapshots()
          AppPermission.STORE -> activity.storePageView.refreshOnlineData()
          AppPermission.ADMIN -> activity.managementPageView.refreshOnlinePoints()
          null -> Unit
        }
      } catch (error: CancellationException) {
        // Cancellation is rethrown so that pause() and close() really stop the job. Only other
        // errors are logged.
        throw error
      } catch (error: Exception) {
        Log.w("OnlineRefresh", "Visible page refresh failed", error)
      } finally {
        if (ticket == generation) {
          refreshJob = null
          if (refreshAgain) {
            refreshAgain = false
            // The rerun starts from finally, after refreshJob is cleared, so it launches instead
            // of queueing again.
            refresh()
          }
        }
      }
    }
  }

  fun pause() {
    generation++
    refreshAgain = false
    refreshJob?.cancel()
    refreshJob = null
  }

  fun close() {
    scope.cancel()
  }
}
