/*
 * Reads a server-side snapshot of pending tasks, lets the user narrow it per task type with a
 * search query and rules, and transfers the chosen tasks to a recipient. Reads go through read(),
 * which stamps each request with readRevision and the selected type so that only the newest result
 * for the visible type is applied. Writes go through confirmTransfer, and while its writeJob is
 * active no new read or refresh starts. Per-type state lives in tabs and belongs to the snapshot
 * in snapshot; committedTaskKeys removes already transferred tasks from every group page. Every
 * reply is checked against the current account, store and snapshot before it is applied.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.PendingSelectionGroupPagePayload
import com.zendalia.deviceinfo.data.network.PendingSelectionPagePayload
import com.zendalia.deviceinfo.data.network.PendingSelectionQueryPayload
import com.zendalia.deviceinfo.data.network.PendingSelectionRulePayload
import com.zendalia.deviceinfo.data.network.PendingSelectionSummaryPayload
import com.zendalia.deviceinfo.data.network.PendingSelectionTransferRequest
import com.zendalia.deviceinfo.ui.AuthDetailNavigationBarStyle
import com.zendalia.deviceinfo.ui.BackNavigationHandler
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogFlashMessageBar
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.PendingSelectionDraft
import com.zendalia.deviceinfo.ui.PendingSelectionGroupState
import com.zendalia.deviceinfo.ui.PendingSelectionViewState
import com.zendalia.deviceinfo.ui.PendingTaskAssignmentPageView
import com.zendalia.deviceinfo.ui.PendingTaskAssignmentRecipient
import com.zendalia.deviceinfo.ui.PendingTaskAssignmentTransferSheet
import com.zendalia.deviceinfo.ui.PendingTaskAssignmentType
import com.zendalia.deviceinfo.ui.observeAuthSafeInsets
import com.zendalia.deviceinfo.ui.setStatusBarDarkIcons
import com.zendalia.deviceinfo.ui.resolveBottomSafeAreaBackgroundHeight
import com.zendalia.deviceinfo.ui.setBottomSafeAreaOverlayVisible
import com.zendalia.deviceinfo.ui.appendPendingSelectionRule
import com.zendalia.deviceinfo.ui.selectionDraft
import com.zendalia.deviceinfo.ui.selectionRecipients
import com.zendalia.deviceinfo.ui.withoutCommittedPendingTasks
import com.zendalia.deviceinfo.ui.excludeTransferredPendingTasks

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PendingTaskAssignmentActivity : Activity() {
    /**
     * Per-type state: the search text, the accumulated rules, the last summary, and the loaded
     * group pages. The pages are keyed by group key in insertion order, and readTab sends those
     * keys back as expandedGroupKeys.
     */
    private data class SelectionTab(
        var query: String = "",
        var rules: List<PendingSelectionRulePayload> = emptyList(),
        var summary: PendingSelectionSummaryPayload? = null,
        val groups: MutableMap<String, PendingSelectionGroupPagePayload> = linkedMapOf()
    )

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs
     * every launched block on the main thread, so the mutable fields below are only touched from
     * that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val backNavigation = BackNavigationHandler(
        activity = this,
        hasCustomBackTarget = { true },
        closeCustomBackTarget = { finish() }
    )

    private lateinit var detail: DetailPageView
    private lateinit var page: PendingTaskAssignmentPageView
    private lateinit var sheet: PendingTaskAssignmentTransferSheet
    private lateinit var messages: DialogFlashMessageBar
    private lateinit var bottomSafeArea: View
    /**
     * True between onResume and onPause. Reads, refreshes and the application of transfer results
     * all check it.
     */
    private var foreground = false
    /**
     * Bumped for every read, on pause and before a write. A read applies its result only while its
     * captured value still equals this one. For example, read A captures 5 and read B captures 6,
     * so A's late reply fails accepts.
     */
    private var readRevision = 0L
    private var readJob: Job? = null
    private var writeJob: Job? = null
    /**
     * Set by scheduleRefresh and cleared only when a deferred refresh actually starts. A refresh
     * requested while the screen is busy therefore survives until resumePendingRefresh runs again.
     */
    private var refreshPending = false
    private var refreshJob: Job? = null
    /**
     * Latest page payload. Its snapshotKey names the server snapshot that page, preview and
     * transfer calls refer to; null forces reload to create a new one.
     */
    private var snapshot: PendingSelectionPagePayload? = null
    private val tabs = mutableMapOf<PendingTaskAssignmentType, SelectionTab>()
    /**
     * Keys transferred within the current snapshot. They are filtered out of every group page and
     * cleared whenever a new snapshot is created.
     */
    private val committedTaskKeys = mutableSetOf<String>()
    /**
     * Captured on the first confirm together with the two fields below. The transfer is sent
     * against frozenSnapshotKey, not the current snapshot, so a retry targets the same data.
     */
    private var frozenRequest: PendingSelectionTransferRequest? = null
    private var frozenSnapshotKey = ""
    private var frozenBusinessDate = ""
    private var loading = false
    private var lastError: String? = null
    /**
     * The account and store that the cached state belongs to. Both are empty until bindIdentity
     * first runs.
     */
    private var accountId = ""
    private var storeId = ""
    private var type = PendingTaskAssignmentType.DELIVERY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backNavigation.register()
        // A missing or unknown saved name makes valueOf throw, and runCatching then falls back to
        // DELIVERY.
        type = runCatching {
            PendingTaskAssignmentType.valueOf(savedInstanceState?.getString("type").orEmpty())
        }.getOrDefault(PendingTaskAssignmentType.DELIVERY)
        messages = DialogFlashMessageBar(this)
        detail = DetailPageView(this).apply {
            setBackgroundColor(getColor(R.color.delivery_header_background))
        }
        bottomSafeArea = View(this).apply {
            setBackgroundColor(getColor(R.color.card_background))
            visibility = View.GONE
        }
        // The detail page fills the root, and the overlay sits at the bottom with zero height
        // until showBottomSafeArea sizes it.
        setContentView(
            FrameLayout(this).apply {
                addView(detail, FrameLayout.LayoutParams(-1, -1))
                addView(bottomSafeArea, FrameLayout.LayoutParams(-1, 0, Gravity.BOTTOM))
            }
        )
        AuthDetailNavigationBarStyle(window).setActive(true)
        setStatusBarDarkIcons(false)
        // Applied again after the first layout pass, in case the window resets the icon style
        // while attaching.
        window.decorView.post { setStatusBarDarkIcons(false) }
        // Top and bottom insets become vertical padding and left and right insets become
        // horizontal padding, each keeping the other axis's current values.
        detail.observeAuthSafeInsets(
            { top, bottom -> detail.setPadding(detail.paddingLeft, top, detail.paddingRight, bottom) },
            { left, _, right, _ -> detail.setPadding(left, detail.paddingTop, right, detail.paddingBottom) }
        )

        sheet = PendingTaskAssignmentTransferSheet(
            context = this,
            onBottomSafeAreaVisibilityChanged = { visible -> showBottomSafeArea(visible) },
            onConfirm = ::confirmTransfer
        )
        // After the sheet closes, the overlay is hidden, the page redraws, and any refresh that
        // was held back while the sheet was open now runs.
        sheet.onClosed = {
            showBottomSafeArea(false)
            render()
            resumePendingRefresh()
        }
        page = PendingTaskAssignmentPageView(
            context = this,
            onTypeSelected = ::switchType,
            onRefresh = { reload() },
            onOpenTransfer = ::openTransfer,
            onSearch = ::searchChanged,
            onRuleAdded = { selectionChanged(it) },
            onLoadMore = { groupKey, cursor -> loadGroupPage(groupKey, cursor) }
        )
        detail.showPage(
            title = getString(R.string.pending_assignment_title),
            content = page,
            titleActions = listOf(
                PageTitleAction(
                    iconRes = R.drawable.ic_action_refresh,
                    tintColorRes = R.color.card_background,
                    label = getString(R.string.action_refresh),
                    onClick = { reload() }
                )
            )
        ) { finish() }
        // The callback only schedules a refresh, so it goes through the same foreground, sheet and
        // busy checks as any other refresh.
        OnlineRefreshBindings.bind(window.decorView) { scheduleRefresh() }
        // Renders before any data exists. tab() creates an empty tab for the current type, so all
        // counts show 0.
        render()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        // Any refresh flagged while the screen was in the background runs now.
        scheduleRefresh()
    }

    override fun onPause() {
        foreground = false
        // Bumping the revision makes an in-flight read reject its own result even if its
        // cancellation lands late. frozenRequest is kept, so a later openTransfer reloads instead
        // of previewing.
        readRevision += 1
        refreshJob?.cancel()
        readJob?.cancel()
        writeJob?.cancel()
        sheet.dismiss()
        messages.release()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("type", type.name)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        backNavigation.unregister()
        sheet.dismiss()
        messages.release()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * On API 30 and later, the height comes from resolveBottomSafeAreaBackgroundHeight using the
     * bottom insets of the navigation bar and of the mandatory gestures. Older versions use
     * systemWindowInsetBottom. Missing insets give 0.
     */
    private fun showBottomSafeArea(visible: Boolean) {
        val insets = window.decorView.rootWindowInsets
        val height = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            resolveBottomSafeAreaBackgroundHeight(
                insets?.getInsets(WindowInsets.Type.navigationBars())?.bottom ?: 0,
                insets?.getInsets(WindowInsets.Type.mandatorySystemGestures())?.bottom ?: 0
            )
        } else {
            @Suppress("DEPRECATION")
            insets?.systemWindowInsetBottom ?: 0
        }
        bottomSafeArea.layoutParams = bottomSafeArea.layoutParams.apply { this.height = height }
        bottomSafeArea.setBottomSafeAreaOverlayVisible(visible)
        // Brought to the front so the overlay draws over the detail page while the sheet is up.
        if (visible) bottomSafeArea.bringToFront()
    }

    private fun scheduleRefresh() {
        refreshPending = true
        resumePendingRefresh()
    }

    /**
     * Does nothing in the background or when no refresh is flagged; the flag stays set for
     * onResume, the sheet closing, or the end of a write. Each call cancels the previous job, so a
     * burst of calls within 250 ms collapses into one refresh.
     */
    private fun resumePendingRefresh() {
        if (!foreground || !refreshPending) return
        refreshJob?.cancel()
        refreshJob = scope.launch {
            delay(250)
            // A pending refresh waits while the sheet is open or another request is running.
            if (!foreground || sheet.isShowing || writeJob?.isActive == true || readJob?.isActive == true) return@launch
            refreshPending = false
            // If a snapshot exists and any tab has rules, the current tab is re-read so those
            // selections survive. Otherwise a new snapshot is created, which discards them.
            if (snapshot != null && tabs.values.any { it.rules.isNotEmpty() }) readTab() else reload()
        }
    }

    /**
     * Throws when there is no verified session or canManagePendingAssignments refuses the active
     * store. A different user or store wipes the snapshot, all tabs, committed keys, the frozen
     * request and the open sheet before the new identity is stored.
     */
    private suspend fun bindIdentity() {
        val session = appContainer(this)
            .sessionRepository
            .loadVerifiedSession()
        if (session == null || !canManagePendingAssignments(session.accessContext, session.activeStoreId.orEmpty())) {
            throw IllegalStateException("\u5f53\u524d\u6ca1\u6709\u5206\u914d\u5e97\u94fa\u4efb\u52a1\u7684\u6743\u9650")
        }
        val nextStoreId = session.activeStoreId.orEmpty()
        // A different account or store invalidates every cached selection.
        if (accountId != session.userId || storeId != nextStoreId) {
            snapshot = null
            tabs.clear()
            committedTaskKeys.clear()
            frozenRequest = null
            sheet.dismiss()
            page.resetSnapshot()
            accountId = session.userId
            storeId = nextStoreId
        }
    }

    /**
     * Refused in the background or while a write runs. The previous read is cancelled, and the
     * revision and type are captured before launching so that accepts can compare them later.
     * loading is set before the delay, so a debounced search shows progress at once.
     */
    private fun read(
        delayMillis: Long = 0,
        operation: suspend (revision: Long, type: PendingTaskAssignmentType) -> Unit
    ) {
        if (!foreground || writeJob?.isActive == true) return
        readJob?.cancel()
        val revision = ++readRevision
        val selectedType = type
        loading = true
        lastError = null
        render()
        readJob = scope.launch {
            try {
                if (delayMillis > 0) delay(delayMillis)
                bindIdentity()
                operation(revision, selectedType)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (accepts(revision, selectedType)) {
                    // A 401 or 403 shows no message and closes the screen; other errors are shown
                    // through safeMessage.
                    lastError = if (isAccessFailure(error)) null else safeMessage(error)
                    render()
                    if (isAccessFailure(error)) finish()
                }
            } finally {
                // Only the current read clears loading, so a superseded read cannot hide the
                // progress of the read that replaced it.
                if (accepts(revision, selectedType)) {
                    loading = false
                    render()
                }
            }
        }
    }

    /**
     * A result applies only if the screen is in the foreground, no newer read has started, and the
     * user has not switched type since the read began.
     */
    private fun accepts(revision: Long, selectedType: PendingTaskAssignmentType) =
        foreground && revision == readRevision && type == selectedType

    /**
     * Refused while the sheet is open or a write is running. recoverPending must report true
     * before a snapshot is created. The reply's store and type are checked and the session is
     * verified again before anything is replaced.
     */
    private fun reload() {
        if (!foreground || sheet.isShowing || writeJob?.isActive == true) return
        read { revision, selectedType ->
            if (!appContainer(this).onlineRequestRecovery.recoverPending()) {
                throw IllegalStateException("\u8bf7\u5148\u8054\u7f51\u6838\u5b9e\u5c1a\u672a\u5b8c\u6210\u7684\u8bf7\u6c42")
            }
            val result = appContainer(this).pendingSelectionApi.create(
                taskType = selectedType.name,
                search = tab(selectedType).query
            )
            if (result.storeId != storeId ||
                result.taskType != selectedType.name ||
                !scopeStillValid()
            ) throw IllegalStateException("\u5f53\u524d\u8d26\u53f7\u6216\u5e97\u94fa\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6")
            // A fresh snapshot replaces every tab's state and the committed keys. Only the
            // selected type's search text is kept, and the page view resets its own snapshot
            // state.
            if (accepts(revision, selectedType)) {
                val query = tab(selectedType).query
                tabs.clear()
                committedTaskKeys.clear()
                tab(selectedType).query = query
                snapshot = result
                frozenRequest = null
                page.resetSnapshot()
                applyPage(result, selectedType)
            }
        }
    }

    /**
     * Ignored while the sheet is open or a write runs. The other type's tab is left intact, and
     * readTab requeries the chosen type against the same snapshot.
     */
    private fun switchType(selectedType: PendingTaskAssignmentType) {
        if (sheet.isShowing || writeJob?.isActive == true) return
        type = selectedType
        if (snapshot == null) reload() else readTab()
    }

    /**
     * Clearing the loaded groups drops their keys from expandedGroupKeys, so the new query starts
     * with every group collapsed. The 250 ms delay runs inside read(), and each keystroke's read
     * cancels the previous one.
     */
    private fun searchChanged(value: String) {
        tab().query = value
        tab().groups.clear()
        if (snapshot == null) reload() else readTab(delayMillis = 250)
    }

    private fun selectionChanged(rule: PendingSelectionRulePayload) {
        // The tab's rules are replaced by the list that appendPendingSelectionRule returns, and
        // the tab is then re-queried with them.
        tab().rules = appendPendingSelectionRule(tab().rules, rule)
        readTab()
    }

    /**
     * The query is built from the tab at call time. Already loaded groups are requested as
     * expanded, so they reappear, and includeSummary is true because applyPage requires a summary.
     * Without a snapshot, nothing happens.
     */
    private fun readTab(delayMillis: Long = 0) {
        val sourceKey = snapshot?.snapshotKey ?: return
        val query = tab().let {
            PendingSelectionQueryPayload(
                taskType = type.name,
                search = it.query,
                groupKeys = it.groups.keys.toList(),
                rules = it.rules,
                includeSummary = true
            )
        }
        read(delayMillis) { revision, selectedType ->
            val result = appContainer(this).pendingSelectionApi.page(sourceKey, query)
            validatePage(result, sourceKey, selectedType)
            if (accepts(revision, selectedType)) applyPage(result, selectedType)
        }
    }

    /**
     * Requests one page of a single group, starting from cursor, under the tab's current query and
     * rules, with no summary.
     */
    private fun loadGroupPage(groupKey: String, cursor: String) {
        val sourceKey = snapshot?.snapshotKey ?: return
        val query = PendingSelectionQueryPayload(
            taskType = type.name,
            search = tab().query,
            groupKey = groupKey,
            cursor = cursor,
            rules = tab().rules
        )
        read { revision, selectedType ->
            val result = appContainer(this).pendingSelectionApi.page(sourceKey, query)
            validatePage(result, sourceKey, selectedType)
            // A reply that carries a summary is treated as a mismatch; only plain group pages are
            // accepted here.
            if (result.summary != null) throw IllegalStateException("\u5f53\u524d\u5206\u9875\u7ed3\u679c\u9700\u8981\u91cd\u65b0\u6838\u5bf9")
            if (!accepts(revision, selectedType)) return@read
            val selectedTab = tab(selectedType)
            // An empty cursor starts the group over; otherwise the new page is appended.
            val currentTasks = if (cursor.isEmpty()) emptyList()
            else selectedTab.groups[groupKey]?.tasks.orEmpty()
            // Overlap with already loaded tasks means the list shifted under the cursor, so the
            // read aborts rather than showing duplicates. For example, with loaded keys a and b, a
            // page returning b and c fails.
            if (result.tasks.any { task -> currentTasks.any { it.taskKey == task.taskKey } }) {
                throw IllegalStateException("\u5f53\u524d\u5206\u9875\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6")
            }
            // The merged group is stored without committed tasks. read()'s finally block renders
            // it.
            selectedTab.groups[groupKey] = PendingSelectionGroupPagePayload(
                groupKey = groupKey,
                tasks = (currentTasks + result.tasks).withoutCommittedPendingTasks(committedTaskKeys),
                nextCursor = result.nextCursor
            )
        }
    }

    /**
     * Suspending because scopeStillValid reloads the session. The reply must match the snapshot
     * key, store, business date, expiry and type of the current snapshot.
     */
    private suspend fun validatePage(
        result: PendingSelectionPagePayload,
        sourceKey: String,
        selectedType: PendingTaskAssignmentType
    ) {
        if (result.snapshotKey != sourceKey ||
            result.storeId != storeId ||
            result.businessDate != snapshot?.businessDate ||
            result.expiresAt != snapshot?.expiresAt ||
            result.taskType != selectedType.name ||
            !scopeStillValid()
        ) throw IllegalStateException("\u5f53\u524d\u5217\u8868\u8303\u56f4\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6")
    }

    /**
     * Throws without a summary. The tab's groups are replaced wholesale, with committed tasks
     * removed.
     */
    private fun applyPage(
        result: PendingSelectionPagePayload,
        selectedType: PendingTaskAssignmentType
    ) {
        val summary = result.summary ?: throw IllegalStateException("\u5f53\u524d\u5217\u8868\u6c47\u603b\u9700\u8981\u91cd\u65b0\u6838\u5bf9")
        tab(selectedType).apply {
            this.summary = summary
            groups.clear()
            result.groupPages.forEach { page ->
                groups[page.groupKey] = page.copy(
                    tasks = page.tasks.withoutCommittedPendingTasks(committedTaskKeys)
                )
            }
            // SelectionTab has no snapshot member, so this assigns the activity's snapshot to the
            // latest page.
            snapshot = result
        }
    }

    /**
     * A non-null frozenRequest means an earlier confirm never settled, so the data is reloaded
     * instead of opening a preview. Null explicitRules falls back to the tab's rules.
     */
    private fun openTransfer(explicitRules: List<PendingSelectionRulePayload>?) {
        if (frozenRequest != null) {
            reload()
            return
        }
        val current = snapshot ?: return
        val selectedRules = explicitRules ?: tab().rules
        read { revision, selectedType ->
            val query = PendingSelectionQueryPayload(
                taskType = selectedType.name,
                rules = selectedRules
            )
            val preview = appContainer(this).pendingSelectionApi.preview(current.snapshotKey, query)
            // The preview must belong to the same snapshot, store, business date and expiry, and
            // the session must still be valid.
            if (preview.snapshotKey != current.snapshotKey ||
                preview.storeId != storeId ||
                preview.businessDate != current.businessDate ||
                preview.expiresAt != current.expiresAt ||
                !scopeStillValid()
            ) throw IllegalStateException("\u5f53\u524d\u9009\u62e9\u8303\u56f4\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6")
            val draft = preview.selectionDraft(selectedRules)
            if (accepts(revision, selectedType)) {
                // Cleared so that the next confirm builds a new request with a fresh operation id.
                frozenRequest = null
                sheet.open(selectedType, draft, preview.selectionRecipients())
            }
        }
    }

    private fun confirmTransfer(
        recipient: PendingTaskAssignmentRecipient,
        draft: PendingSelectionDraft
    ) {
        if (writeJob?.isActive == true) return
        val current = snapshot
        // The draft must hold between 1 and 5,000 tasks; for example, 0 or 5,001 tasks is rejected
        // on the sheet without any request being sent.
        if (current == null || draft.taskCount !in 1..5_000) {
            sheet.setSubmitting(false)
            sheet.showError("\u5f53\u524d\u9009\u62e9\u8303\u56f4\u5df2\u53d8\u5316\uff0c\u8bf7\u5173\u95ed\u540e\u91cd\u65b0\u9009\u62e9")
            return
        }
        // The request is frozen so a retry reuses the same operation id and snapshot.
        val request = frozenRequest ?: PendingSelectionTransferRequest(
            clientRequestId = UUID.randomUUID().toString(),
            taskType = type.name,
            assignedUserId = recipient.userId,
            expectedTaskCount = draft.taskCount,
            rules = draft.rules
        ).also {
            frozenRequest = it
            frozenSnapshotKey = current.snapshotKey
            frozenBusinessDate = current.businessDate
        }
        sheet.setSubmitting(true)
        // Bumping the revision and cancelling the read keeps an in-flight read from applying over
        // the write. loading is cleared here because that read's finally block will fail accepts.
        readRevision += 1
        readJob?.cancel()
        readJob = null
        loading = false
        writeJob = scope.launch {
            try {
                if (!scopeStillValid()) {
                    throw IllegalStateException("\u5f53\u524d\u8d26\u53f7\u6216\u6743\u9650\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6")
                }
                val result = appContainer(this@PendingTaskAssignmentActivity).pendingSelectionApi
                    .transfer(frozenSnapshotKey, request)
                // The reply must match the store, recipient, type and frozen business date, and
                // transferredCount must equal the expected count.
                if (result.storeId != storeId ||
                    result.assignedUserId != request.assignedUserId ||
                    result.taskType != request.taskType ||
                    result.businessDate != frozenBusinessDate ||
                    result.transferredCount != request.expectedTaskCount
                ) throw IllegalStateException("\u5f53\u524d\u5206\u914d\u7ed3\u679c\u9700\u8981\u91cd\u65b0\u6838\u5bf9")
                // If the screen left the foreground or the scope changed after success, no local
                // state is updated and frozenRequest stays set.
                if (foreground && scopeStillValid()) {
                    // Updates the tab of the request's type. Its rules are passed through
                    // excludeTransferredPendingTasks with the transferred keys and the expected
                    // count.
                    val transferredTab = tab(PendingTaskAssignmentType.valueOf(request.taskType)).apply {
                        rules = excludeTransferredPendingTasks(
                            previous = rules,
                            keys = result.transferredTaskKeys,
                            expectedCount = request.expectedTaskCount
                        )
                    }
                    committedTaskKeys.addAll(result.transferredTaskKeys)
                    // Already loaded groups of that tab drop the newly committed tasks right away,
                    // without waiting for the re-read.
                    transferredTab.groups.replaceAll { _, group ->
                        group.copy(
                            tasks = group.tasks.withoutCommittedPendingTasks(committedTaskKeys)
                        )
                    }
                    frozenRequest = null
                    sheet.dismiss()
                    render()
                    messages.show(
                        "\u5df2\u5c06${draft.customerCount}\u4f4d\u5ba2\u6237\u5206\u914d\u7ed9${result.assignedName}",
                        MessageType.TIP
                    )
                    // Cleared before readTab because read() refuses to start while writeJob is
                    // active, and this coroutine is still running.
                    writeJob = null
                    readTab()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (foreground) {
                    sheet.setSubmitting(false)
                    // An access failure or a changed scope drops the snapshot and all tabs and
                    // shows the error on the page.
                    if (isAccessFailure(error) || !scopeStillValid()) {
                        sheet.dismiss()
                        snapshot = null
                        tabs.clear()
                        lastError = safeMessage(error)
                        render()
                        return@launch
                    }
                    when {
                        // frozenRequest is kept, so retrying sends the same operation id and the
                        // sheet offers only a retry.
                        pendingTransferNeedsResolution(error) -> {
                            sheet.setRetryOnly(true)
                            sheet.showError(
                                "\u5206\u914d\u7ed3\u679c\u6b63\u5728\u6838\u5b9e\uff0c\u8bf7\u8054\u7f51\u540e\u91cd\u8bd5\u786e\u8ba4\u3002\u672c\u6b21\u9009\u62e9\u4e0e\u63a5\u6536\u5458\u5de5\u5df2\u4fdd\u7559\u3002"
                            )
                        }
                        // An expired selection starts over with a new snapshot. A changed transfer
                        // scope re-reads the current tab on the existing snapshot.
                        pendingSelectionExpired(error)
                            || pendingTransferScopeChanged(error) -> {
                            frozenRequest = null
                            sheet.dismiss()
                            messages.show(safeMessage(error), MessageType.ERROR)
                            // Cleared before reloading for the same reason as on success: read()
                            // would otherwise see an active write.
                            writeJob = null
                            if (pendingSelectionExpired(error)) {
                                resetExpiredSelection()
                            } else {
                                readTab()
                            }
                        }
                        else -> {
                            // Dropping the frozen request lets the next confirm create a new
                            // operation id.
                            frozenRequest = null
                            sheet.setRetryOnly(false)
                            sheet.showError(safeMessage(error))
                        }
                    }
                }
            } finally {
                // Always clears the write and runs any refresh that was deferred during it.
                writeJob = null
                resumePendingRefresh()
            }
        }
    }

    /**
     * Keeps only the current type's search text, discards everything tied to the expired snapshot,
     * and creates a new one.
     */
    private fun resetExpiredSelection() {
        val query = tab().query
        snapshot = null
        tabs.clear()
        committedTaskKeys.clear()
        page.resetSnapshot()
        tab().query = query
        reload()
    }

    /**
     * Loads the session on every call. It returns false without a session, and otherwise requires
     * the same user and store and a store the account may still manage.
     */
    private suspend fun scopeStillValid(): Boolean {
        val session = appContainer(this).sessionRepository.loadVerifiedSession() ?: return false
        return session.userId == accountId &&
            session.activeStoreId == storeId &&
            canManagePendingAssignments(session.accessContext, storeId)
    }

    /**
     * Creates an empty tab on first access, so every caller, render included, gets a non-null tab.
     */
    private fun tab(selectedType: PendingTaskAssignmentType = type) =
        tabs.getOrPut(selectedType) { SelectionTab() }

    /**
     * An ApiException's message is shown unchanged. Any other message is shown only if it starts
     * with one of four fixed prefixes; otherwise a fixed fallback text is used.
     */
    private fun safeMessage(error: Exception): String {
        (error as? ApiException)?.message?.let { return it }
        // Only messages written for users are shown; anything else gets a generic text.
        return error.message?.takeIf {
            it.startsWith("\u5f53\u524d") ||
                it.startsWith("\u4efb\u52a1") ||
                it.startsWith("\u6240\u9009") ||
                it.startsWith("\u8bf7")
        } ?: "\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u8054\u7f51\u540e\u91cd\u65b0\u8bfb\u53d6"
    }

    /**
     * Only an ApiException with status 401 or 403 counts as an access failure.
     */
    private fun isAccessFailure(error: Exception) =
        error is ApiException && error.statusCode in setOf(401, 403)

    /**
     * Builds one state per group in the summary. pageLoaded tells a loaded but empty group apart
     * from one never loaded. Counts fall back from the tab's summary to the snapshot's summary,
     * then to 0.
     */
    private fun render() {
        val stored = tab()
        val summary = stored.summary
        val groups = summary?.groups.orEmpty().map { group ->
            val page = stored.groups[group.groupKey]
            PendingSelectionGroupState(
                summary = group,
                tasks = page?.tasks.orEmpty(),
                loaded = page != null,
                nextCursor = page?.nextCursor.orEmpty()
            )
        }
        page.render(
            PendingSelectionViewState(
                type = type,
                query = stored.query,
                groups = groups,
                deliveryCount = summary?.deliveryCount ?: snapshot?.summary?.deliveryCount ?: 0,
                purchaseCount = summary?.purchaseCount ?: snapshot?.summary?.purchaseCount ?: 0,
                selectedTaskCount = summary?.selectedTaskCount ?: 0,
                selectedCustomerCount = summary?.selectedCustomerCount ?: 0,
                dateLabel = snapshot?.businessDate?.let {
                    // businessDate is parsed as an ISO date and formatted with a month-day
                    // pattern. If parsing fails, the raw string is shown instead.
                    runCatching {
                        val date = LocalDate.parse(it)
                        "\u4eca\u5929 \u00b7 ${date.format(DateTimeFormatter.ofPattern("MM\u6708dd\u65e5"))}"
                    }.getOrDefault(it)
                }.orEmpty(),
                loading = loading,
                errorMessage = lastError
            )
        )
    }

    @Deprecated("Activity back compatibility")
    override fun onBackPressed() {
        finish()
    }
}
