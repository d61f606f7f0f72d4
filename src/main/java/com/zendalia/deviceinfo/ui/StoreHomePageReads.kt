/*
 * Extension functions on StorePageView that load the store home page through homeRepository, apply
 * it to the dashboard, and page in more activity items. Each home read is tagged with
 * homeGeneration, and bumping that counter makes late coroutine results get dropped. homeDirty
 * records a skipped or stale read, and a finished read runs again while it is set. Activity
 * continuation reads run in activityReadJob, which a new home read cancels.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.OnlineRefreshBindings
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Callbacks in homeReadCallbacks get true only when a read applied a page. A request made while
 * the view is hidden or in the background only sets homeDirty and reports false at once.
 */
internal fun StorePageView.requestHomeRefresh(force: Boolean = false, onFinished: ((Boolean) -> Unit)? = null) {
    if (!isShown || !OnlineRefreshBindings.isForeground(context)) {
        homeDirty = true
        onFinished?.invoke(false)
        return
    }
    if (force) cancelHomeReads()
    onFinished?.let(homeReadCallbacks::add)
    // While a read is active, a request only adds its callback, so several calls share one network
    // read. With force, the read is cancelled first so a fresh one starts.
    if (homeReadJob?.isActive == true) return
    val generation = ++homeGeneration
    activityReadJob?.cancel()
    activityReadJob = null
    homeReadJob = scope.launch {
        var result = false
        var dirty = false
        // Called from finally on every outcome. A superseded generation leaves the job and the
        // callbacks to the newer read.
        fun finishGeneration() {
            if (generation != homeGeneration) return
            homeReadJob = null
            // An unconfirmed business revision keeps the callbacks waiting for the follow-up read.
            if (!dirty) {
                val callbacks = homeReadCallbacks.toList()
                homeReadCallbacks.clear()
                callbacks.forEach { callback -> callback(result) }
            }
            // A page applied while homeDirty was set again during the read, for example by
            // invalidateHomePage arriving mid-load, triggers another pass.
            if (dirty || (result && homeDirty)) requestHomeRefresh()
        }
        try {
            delay(120)
            // Polls every 100 ms until homeBusinessRevision is non-negative; that revision becomes
            // the basis the page is confirmed against.
            while (homeBusinessRevision() < 0) delay(100)
            // Cleared before loading, so an invalidation that arrives during the load is still
            // noticed.
            homeDirty = false
            val basis = homeBusinessRevision()
            val page = homeRepository.load()
            if (generation != homeGeneration || !isShown) return@launch
            val current = homePage
            // A page with an older businessDate than the one shown counts as a failure and never
            // replaces newer data.
            if (current != null && page.businessDate < current.businessDate) throw IllegalStateException("过期营业日响应")
            // A rejected page is not applied, and finishGeneration schedules a follow-up read.
            if (!onHomeBusinessConfirmed(page.business, basis)) {
                homeDirty = true
                dirty = true
                return@launch
            }
            if (generation != homeGeneration || !isShown) return@launch
            val initialItems = page.activities.items
            val cursor = page.activities.nextCursor
            val activityItems = initialItems.toMutableList()
            var nextCursor = cursor
            // Reads continuation pages until the list reaches the length already shown, so a
            // refresh keeps the loaded depth. For example, with 45 items shown and pages of 20, it
            // reads two more pages for 60 items. A cursor that does not advance fails the read
            // instead of looping.
            while (activityItems.size < this@requestHomeRefresh.activityItems.size && nextCursor != null) {
                val next = homeRepository.next(nextCursor)
                if (next.nextCursor == nextCursor) throw IllegalStateException("活动游标未前进")
                activityItems.addAll(next.items)
                nextCursor = next.nextCursor
            }
            if (generation != homeGeneration || !isShown) return@launch
            val scroll = scrollView.scrollY
            val previousHandovers = homePage?.pendingEmployeeHandoverCount
            val nextHandovers = page.pendingEmployeeHandoverCount ?: 0
            // The tip appears only when the count rose over a previously loaded page, never on the
            // first load.
            if (previousHandovers != null && nextHandovers > previousHandovers) {
                onFlashMessage(R.string.staff_handover_new, MessageType.TIP)
            }
            homePage = page
            publicAssistanceBanner.acceptInitial(page.publicAssistance)
            this@requestHomeRefresh.activityItems = activityItems
                .distinctBy { it.taskKey }
            activityNextCursor = nextCursor
            setNewStoreSetupCompletionStates(page.basicSettingsCompleted, page.storeInventoryCompleted)
            setNewStoreSetupRequired(page.setupStatus == "SETUP_REQUIRED")
            setInventoryValues(page.inventory)
            dashboardContent.pendingTaskAssignmentCount = page.pendingAssignmentCount
            dashboardContent.customerProfileChangeCount = page.profileChangeCount
            dashboardContent.pendingPaymentCount = page.pendingPaymentCount ?: 0
            dashboardContent.employeeHandoverCount = page.pendingEmployeeHandoverCount ?: 0
            dashboardContent.pendingCollectionCount = page.pendingCollectionCount ?: 0
            renderHomeActivities()
            // The post runs after layout, so the generation is checked again before the scroll
            // offset is restored.
            if (!force) scrollView.post { if (generation == homeGeneration && isShown) scrollView.scrollTo(0, scroll) }
            // The Long count is capped before narrowing so it cannot wrap negative.
            setPlatformNotificationSummary(page.notifications.unreadCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), page.notifications.hasUnreadUrgent)
            onHomePopup(page.pendingPopup)
            result = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation != homeGeneration) return@launch
            onHomeReadFailed()
            if (homePage == null) dashboardContent.showActivityReadState(R.string.store_home_load_failed)
            // The flash is shown only if handleTerminalApiFailure did not handle the error. A
            // network error needs force or an available network. The read must also be forced or
            // have no page yet, so background failures stay silent.
            if (!(error as? ApiException)?.let(handleTerminalApiFailure).let { it ?: false } && (error !is ApiNetworkException || force || OnlineNetworkState.available.value) && (force || homePage == null)) {
                if (error is ApiNetworkException) OnlineRefreshBindings.onNetworkOperationFeedback()
                onFlashMessage(R.string.store_home_load_failed, MessageType.ERROR)
            }
        } finally {
            finishGeneration()
        }
    }
}

internal fun StorePageView.invalidateHomePage() {
    homeDirty = true
    requestHomeRefresh()
}

/**
 * Bumping homeGeneration makes a running read skip finishGeneration, so pending callbacks are
 * answered false here.
 */
internal fun StorePageView.cancelHomeReads() {
    homeGeneration += 1L
    homeDirty = true
    homeReadJob?.cancel()
    homeReadJob = null
    activityReadJob?.cancel()
    activityReadJob = null
    val callbacks = homeReadCallbacks.toList()
    homeReadCallbacks.clear()
    callbacks.forEach { it(false) }
}

internal fun StorePageView.loadMoreHomeActivities() {
    val cursor = activityNextCursor ?: return
    // No continuation read runs during a home read, which replaces the list and the cursor.
    if (!isShown || homeReadJob?.isActive == true || activityReadJob?.isActive == true) return
    val generation = homeGeneration
    activityReadJob = scope.launch {
        fun finish() {
            if (generation != homeGeneration) return
            activityReadJob = null
            renderHomeActivities()
        }
        try {
            val page = homeRepository.next(cursor)
            if (generation != homeGeneration || activityNextCursor != cursor || !isShown) return@launch
            val current = activityItems
            val knownKeys = current.map { item -> item.taskKey }.toHashSet()
            // A repeated taskKey fails the whole continuation page instead of merging it.
            page.items.forEach { item -> if (item.taskKey in knownKeys) throw IllegalStateException("活动续页重复") }
            activityItems = current + page.items
            activityNextCursor = page.nextCursor
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation != homeGeneration || ((error as? ApiException)?.let(handleTerminalApiFailure) ?: false)) return@launch
            if (error is ApiException && error.code == "STORE_ACTIVITY_CHANGED") {
                // Clearing the cursor hides further paging until the next home read.
                activityNextCursor = null
                onFlashMessage(R.string.store_activity_changed, MessageType.WARNING)
            } else {
                onFlashMessage(R.string.store_home_load_failed, MessageType.ERROR)
            }
        } finally {
            finish()
        }
    }
    // Renders right away so the dashboard shows the new job's loading state.
    renderHomeActivities()
}

internal fun StorePageView.renderHomeActivities() {
    dashboardContent.setActivities(
        activityItems,
        activityNextCursor != null,
        activityReadJob?.isActive == true,
        this::loadMoreHomeActivities
    )
    updateScrollEffects()
}
