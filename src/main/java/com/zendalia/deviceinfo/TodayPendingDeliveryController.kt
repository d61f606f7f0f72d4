/*
 * Runs one page that lists customers with a pending delivery or purchase task for today, in the
 * mode passed in. It loads a group directory and paged customer rows through
 * TodayPendingDeliveryRepository, and lets the user edit a task remark, cancel a task, or flip
 * delivery priority. All coroutines run on the main dispatcher, so the mutable fields are only
 * touched on one thread. Reads go through the single read job and the revision token, while each
 * mutation sets busy, which blocks reads and other mutations until its finally block clears it and
 * starts a full reload. Nothing loads until show sets open; pause stops reads but keeps the scope,
 * while release also cancels the scope for good.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import com.zendalia.deviceinfo.data.CustomerDeliveryRepository
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.DeliveryCancellationAction
import com.zendalia.deviceinfo.data.PendingCustomerMode
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.TodayPendingDeliveryRepository
import com.zendalia.deviceinfo.data.TodayPendingDirectory
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DeliveryCancellationSheet
import com.zendalia.deviceinfo.ui.DeliveryTaskRemarkSheet
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.TodayPendingDeliveryPageView
import com.zendalia.deviceinfo.ui.customerDeliveryCancellationMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * readableTypes must contain mode.name for any read to succeed. verifyIdentity runs before every
 * network step, and its exceptions surface like any other failure. openProfile is given a callback
 * that the controller uses to show itself again.
 */
internal class TodayPendingDeliveryController(
    private val activity: Activity,
    private val shell: DetailPageView,
    customers: CustomerRepository,
    private val delivery: CustomerDeliveryRepository,
    private val readableTypes: () -> Set<String>,
    private val verifyIdentity: suspend () -> Unit,
    private val openProfile: (StoreCustomerSummary, () -> Unit) -> Unit,
    private val onBack: () -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val mode: PendingCustomerMode = PendingCustomerMode.DELIVERY
) {
    private val customersRepository = customers
    private val repository = TodayPendingDeliveryRepository(customers, mode)
    /**
     * Main.immediate starts a launched body inline up to its first suspension. SupervisorJob keeps
     * one finished or failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var directory: TodayPendingDirectory? = null
    /**
     * An empty string means no group filter.
     */
    private var group = ""
    /**
     * Held trimmed, so changes that only add whitespace never trigger a search.
     */
    private var query = ""
    private var customers: List<StoreCustomerSummary> = emptyList()
    /**
     * A null or blank cursor means there is no further page, which disables load-more.
     */
    private var cursor: String? = null
    private var loading = false
    /**
     * True while a mutation or a remark pre-read runs; reads and other mutations are refused
     * meanwhile.
     */
    private var busy = false
    /**
     * False after pause, so late results and callbacks are ignored.
     */
    private var open = false
    // Bumped whenever in-flight reads become stale; results with an older token are dropped.
    private var revision = 0
    private var read: Job? = null
    private var mutation: Job? = null
    private var failure: String? = null
    /**
     * Maps an operation key to a request id that is reused when the same operation is retried and
     * removed once it succeeds. The key includes the task version and target value, so a different
     * remark or version gets a new id.
     */
    private val noteIDs = mutableMapOf<String, String>()
    private val confirmation = ActionMessageDialog(activity)
    /**
     * While the sheet is shown, the shell's bottom actions are marked obscured.
     */
    private val cancellationSheet = DeliveryCancellationSheet(activity) {
        shell.setBottomActionsObscured(it)
    }
    private val notes = DeliveryTaskRemarkSheet(activity, {
        shell.setBottomActionsObscured(it)
    }, mode)
    private val searchDelay = Runnable { load(append = false, refreshDirectory = false) }
    internal val page: TodayPendingDeliveryPageView = TodayPendingDeliveryPageView(
        context = activity,
        onSearch = { keyword ->
            val value = keyword.trim()
            if (value != query) {
                query = value
                invalidateRows()
                // A debounce: invalidateRows removes any pending post first, so typing three
                // characters 100 ms apart runs only one search, 220 ms after the last one.
                page.postDelayed(searchDelay, 220)
            }
        },
        onGroup = { targetGroup ->
            if (group != targetGroup) {
                group = targetGroup
                invalidateRows()
                // A group change reloads at once and reuses the cached directory.
                load(append = false, refreshDirectory = false)
            }
        },
        onRetry = { load(append = false, refreshDirectory = true) },
        onMore = { load(append = true, refreshDirectory = false) },
        onProfile = { item ->
            if (!busy) {
                // Stops reads while the profile is open; the callback calls show, which reloads
                // with a fresh directory.
                pause()
                openProfile(item) { show() }
            }
        },
        onRemark = ::openRemark,
        onCancel = ::confirmCancel,
        onPriority = ::togglePriority,
        mode = mode
    )

    /**
     * Marks the page open, installs it in the shell and always starts a first-page load with a
     * directory refresh.
     */
    fun show() {
        open = true
        // Pull-to-refresh is ignored while the remark sheet is showing or a mutation is busy.
        shell.showPage(
            mode.title,
            page,
            bottomActions = listOf(
                DetailPageBottomAction(
                    "返回",
                    onBack
                )
            ),
            onOnlineRefresh = {
                if (!notes.isShowing && !busy) load(append = false, refreshDirectory = true)
            },
            onBack = onBack
        )
        load(append = false, refreshDirectory = true)
    }

    /**
     * Bumping revision makes any read still running discard its result and skip its finally block,
     * so loading is reset here instead.
     */
    fun pause() {
        cancellationSheet.dismiss()
        open = false
        revision++
        read?.cancel()
        read = null
        page.removeCallbacks(searchDelay)
        loading = false
    }

    /**
     * Cancelling the scope also ends pending mutations, and the controller can't launch work
     * afterwards.
     */
    fun release() {
        pause()
        confirmation.dismiss()
        notes.dismiss()
        scope.cancel()
    }

    /**
     * Cancels and nulls the current read so the next load passes its active-read guard. It then
     * shows an empty, loading list right away, covering the debounce gap before a search read
     * starts.
     */
    private fun invalidateRows() {
        revision++
        read?.cancel()
        read = null
        cursor = null
        customers = emptyList()
        failure = null
        page.removeCallbacks(searchDelay)
        loading = true
        render()
    }

    /**
     * The has-more flag is derived from the cursor, so it drops to false when the last page
     * returns no cursor.
     */
    private fun render() {
        page.render(
            directory,
            group,
            customers,
            loading,
            failure,
            cursor.isNullOrBlank().not(),
            busy
        )
    }

    private fun load(append: Boolean, refreshDirectory: Boolean) {
        // A load asked for during an active read is dropped, not queued; group and search changes
        // get through only because invalidateRows cancels the read first.
        if (!open || busy || read?.isActive == true) return
        if (append && cursor.isNullOrBlank()) return
        page.removeCallbacks(searchDelay)
        // Each accepted load takes a new token; after every suspension, a token that no longer
        // equals revision means a newer action has taken over.
        val token = ++revision
        val selectedGroup = group
        val selectedQuery = query
        // A non-append load always restarts from the first page.
        val selectedCursor = if (append) cursor else null
        loading = true
        failure = null
        render()
        read = scope.launch {
            try {
                verifyIdentity()
                val readable = readableTypes()
                if (!readable.contains(mode.name)) {
                    throw IllegalArgumentException("没有${mode.business}客户浏览权限")
                }
                // The directory is fetched on explicit refresh or when none is cached, for example
                // after an auth failure cleared it.
                if (refreshDirectory || directory == null) {
                    val next = repository.directory(readable)
                    ensureActive()
                    if (!open || token != revision) return@launch
                    directory = next
                }
                val directory = requireNotNull(directory)
                // A selected group missing from the fresh directory falls back to all groups.
                if (group.isNotEmpty() && directory.groups.none { item -> item.id == group }) {
                    group = ""
                }
                // Example: the user picked g1, the new directory lacks g1, so group becomes empty
                // and this page is read unfiltered instead of with the stale g1.
                val currentGroup = if (group == selectedGroup) selectedGroup else ""
                val value = repository.page(
                    currentGroup,
                    selectedQuery,
                    selectedCursor,
                    directory.date
                )
                ensureActive()
                if (!open || token != revision) return@launch
                if (append) {
                    // Any id in the new page that is already listed means the server list shifted
                    // between pages. This error is not an ApiException, so the catch clears rows
                    // and directory and the user must reload from the top.
                    if (value.customers.any { next -> customers.any { item -> item.id == next.id } }) {
                        throw IllegalArgumentException("客户列表已变化，请刷新")
                    }
                    customers = customers + value.customers
                } else {
                    customers = value.customers
                }
                cursor = value.nextCursor
            } catch (error: CancellationException) {
                // Rethrown so a cancelled read ends as cancelled and is not shown as a failure.
                throw error
            } catch (error: Exception) {
                if (open && token == revision) {
                    // Only API errors other than 401/403 keep the rows already shown.
                    if (error !is ApiException || error.statusCode in setOf(401, 403)) {
                        directory = null
                        customers = emptyList()
                        cursor = null
                    }
                    // The failure text is shown even when the rows are kept.
                    failure = error.message ?: "读取失败，请重试"
                }
            } finally {
                // Only the current read may clear loading and read; a stale one leaves them to the
                // action that replaced it.
                if (open && token == revision) {
                    loading = false
                    read = null
                    render()
                }
            }
        }
    }

    /**
     * Before opening the remark sheet, it reads the task again to get its current version and
     * remark, holding busy during that read.
     */
    private fun openRemark(item: StoreCustomerSummary) {
        if (busy || notes.isShowing || !open) return
        val task = mode.task(item) ?: return
        if (!task.canCancel) return
        busy = true
        render()
        mutation = scope.launch {
            try {
                verifyIdentity()
                val taskKey = task.taskKey
                val version: Long
                val remark: String
                if (mode.isDelivery) {
                    val current = delivery.task(task.taskKey)
                    // The task must still belong to this customer and still be PENDING, or the
                    // remark would be written against a changed task.
                    if (current.customerId != item.id || current.status != "PENDING") {
                        throw IllegalArgumentException("送货任务已变化，请刷新")
                    }
                    version = current.version
                    remark = current.remark
                } else {
                    val detail = customersRepository.customer(item.id)
                    val purchase = detail.summary.pendingPurchaseTask
                        ?: throw IllegalArgumentException("进货任务已变化，请刷新")
                    if (purchase.taskKey != task.taskKey || !purchase.canCancel) {
                        throw IllegalArgumentException("进货任务或权限已变化，请刷新")
                    }
                    version = purchase.version
                    remark = purchase.remark
                }
                // The save callback runs later from the sheet, after busy has been cleared by the
                // finally below; notes.isShowing blocks a second remark or refresh meanwhile.
                if (open) notes.open(remark) { next, done ->
                    val key = "$taskKey:$version:$next"
                    val requestId = noteIDs.getOrPut(key) { UUID.randomUUID().toString() }
                    mutation = scope.launch {
                        try {
                            verifyIdentity()
                            if (mode.isDelivery) {
                                delivery.setRemark(taskKey, version, next, requestId)
                            } else {
                                val saved = customersRepository.setPurchaseTaskRemark(
                                    taskKey = taskKey,
                                    version = version,
                                    remark = next,
                                    requestId = requestId
                                )
                                require(saved.customerId == item.id)
                            }
                            noteIDs.remove(key)
                            done(Result.success(Unit))
                            showMessage("${mode.business}备注已保存", MessageType.TIP)
                            // The reload picks up the task's new version.
                            load(append = false, refreshDirectory = true)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // The error goes back to the sheet and the request id is kept for a
                            // retry.
                            done(Result.failure(error))
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "备注读取失败", MessageType.ERROR)
            } finally {
                // busy ends when the pre-read finishes, not when the sheet closes.
                busy = false
                if (open) render()
            }
        }
    }

    /**
     * Delivery mode asks for a cancellation action in a sheet; purchase mode asks for a plain
     * confirmation and submits a null action.
     */
    private fun confirmCancel(item: StoreCustomerSummary) {
        val task = mode.task(item) ?: return
        if (!open || busy || !task.canCancel) return
        // The open and busy checks run again because submit is called later, from the sheet or
        // dialog.
        val submit: (DeliveryCancellationAction?) -> Unit = submit@{ action ->
            if (!open || busy) return@submit
            // Any in-flight read is cancelled so it can't restore the removed row.
            revision++
            read?.cancel()
            read = null
            page.removeCallbacks(searchDelay)
            loading = false
            busy = true
            render()
            mutation = scope.launch {
                try {
                    verifyIdentity()
                    if (mode.isDelivery) {
                        val saved = delivery.cancel(
                            taskKey = task.taskKey,
                            expectedVersion = task.version,
                            expectedCustomerId = item.id,
                            action = action
                        )
                        // Failing the check throws IllegalArgumentException, which is reported
                        // like any other failure.
                        require(saved.customerId == item.id && saved.status == "CANCELLED")
                    } else {
                        val key = "cancel:${task.taskKey}:${task.version}"
                        val requestId = noteIDs.getOrPut(key) { UUID.randomUUID().toString() }
                        val saved = customersRepository.cancelPurchaseTask(
                            taskKey = task.taskKey,
                            expectedVersion = task.version,
                            clientRequestId = requestId
                        )
                        require(saved.customerId == item.id && saved.status == "CANCELLED")
                        noteIDs.remove(key)
                    }
                    // The row is removed at once so it disappears before the reload returns.
                    customers = customers.filterNot { next -> next.id == item.id }
                    val message = if (mode.isDelivery) {
                        action?.success ?: activity.getString(R.string.customer_delivery_task_cancelled)
                    } else {
                        "已取消${mode.business}"
                    }
                    showMessage(message, MessageType.TIP)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    val message = if (mode.isDelivery) {
                        activity.getString(customerDeliveryCancellationMessage(error))
                    } else {
                        error.message ?: "取消结果未确认，请刷新后核对"
                    }
                    showMessage(message, MessageType.WARNING)
                } finally {
                    busy = false
                    if (open) {
                        render()
                        // A reload follows both success and failure, so the list shows the
                        // server's actual task state.
                        load(append = false, refreshDirectory = true)
                    }
                }
            }
        }
        if (mode.isDelivery) {
            cancellationSheet.show(
                name = item.name,
                shared = task.groupShared,
                estimatedBoxes = task.estimatedBoxes,
                intervalDays = item.deliveryIntervalDays,
                chosen = submit
            )
        } else {
            confirmation.showMessage(
                ActionMessageDialogConfig(
                    type = MessageType.WARNING,
                    message = "确认取消“${item.name}”的本次${mode.business}？",
                    buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                    confirmLabel = "取消${mode.business}",
                    onConfirm = { submit(null) }
                )
            )
        }
    }

    private fun togglePriority(item: StoreCustomerSummary) {
        if (!mode.isDelivery) return
        val task = item.pendingDeliveryTask ?: return
        if (!open || busy || !task.canCancel) return
        // URGENT flips to NORMAL, and any other value flips to URGENT.
        val target = if (task.priority == "URGENT") "NORMAL" else "URGENT"
        val key = "priority:${task.taskKey}:${task.version}:$target"
        val requestId = noteIDs.getOrPut(key) { UUID.randomUUID().toString() }
        // Any in-flight read is cancelled so it can't overwrite rows while the priority change is
        // pending.
        revision++
        read?.cancel()
        read = null
        page.removeCallbacks(searchDelay)
        loading = false
        busy = true
        render()
        mutation = scope.launch {
            try {
                verifyIdentity()
                val saved = delivery.setPriority(
                    taskKey = task.taskKey,
                    version = task.version,
                    priority = target,
                    requestId = requestId
                )
                require(saved.customerId == item.id)
                // Only the matching row is patched, with the saved priority and version, so the
                // next edit uses the new version.
                customers = customers.map { next ->
                    if (next.id != item.id) next else {
                        next.copy(
                            pendingDeliveryTask = task.copy(
                                priority = saved.priority,
                                version = saved.version
                            )
                        )
                    }
                }
                noteIDs.remove(key)
                showMessage(
                    if (target == "URGENT") "已设为加急" else "已设为普通",
                    MessageType.TIP
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showMessage(error.message ?: "切换结果未确认，请重试", MessageType.ERROR)
            } finally {
                busy = false
                if (open) {
                    render()
                    load(append = false, refreshDirectory = true)
                }
            }
        }
    }

    /**
     * Falls back to the ungrouped label when no directory is loaded or the group id is not in it.
     */
    fun groupName(item: StoreCustomerSummary): String =
        directory?.groups?.firstOrNull { group -> group.id == item.groupId }?.name ?: "未分组"
}
