/*
 * Drives the managed customer profile page inside a DetailPageView. show() first tears down any
 * earlier session, then builds a CustomerEditPageView whose ManagedDeliveryProfileSupport
 * callbacks reach the repository, the location updater, the history sheet and the history query
 * page, and finally renders the page through display(). Each asynchronous callback captures the
 * generation value that was current when show() ran, and it only reports back if no later show()
 * or close() has changed it. Within a session, the saving and locating flags block overlapping
 * saves, deletes and location requests. A successful save calls show() again with the saved data
 * in view mode, and release() also cancels the coroutine scope.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.net.Uri
import android.view.View
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.deliveryOrderPreview
import com.zendalia.deviceinfo.data.historyPage
import com.zendalia.deviceinfo.data.network.StoreCustomerLocationPayload
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.CustomerEditData
import com.zendalia.deviceinfo.ui.CustomerEditPageView
import com.zendalia.deviceinfo.ui.CustomerHistoryPager
import com.zendalia.deviceinfo.ui.CustomerHistorySheet
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.ManagedCustomerHistoryContent
import com.zendalia.deviceinfo.ui.ManagedCustomerHistoryQueryView
import com.zendalia.deviceinfo.ui.ManagedCustomerLocation
import com.zendalia.deviceinfo.ui.ManagedDeliveryProfileSupport
import com.zendalia.deviceinfo.ui.matchesManagedQuickEdit
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class ManagedDeliveryProfileCoordinator(
    private val activity: Activity,
    private val host: DetailPageView,
    private val repository: CustomerRepository,
    private val requestImage: ((Uri) -> Unit) -> Unit,
    private val `protected`: (() -> Unit) -> Unit,
    private val flash: (Int, MessageType) -> Unit,
    private val visibility: (Boolean) -> Unit,
    private val dismiss: () -> Unit,
    private val onEditingBackChanged: ((() -> Unit)?) -> Unit = {}
) {
    // SupervisorJob stops one failed launch from cancelling its siblings.
    // Dispatchers.Main.immediate resumes every launch on the main thread, so the flags and
    // generation are only touched there.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Kept for the whole life of the coordinator. close() leaves it alone, and only release()
    // frees it.
    private val navigation = CustomerNavigationController(activity, visibility, flash)
    private val locator = CustomerLocationUpdater(activity, repository)
    // A single confirmation dialog is shared so that close() can dismiss whichever location
    // confirmation is still open.
    private val locationConfirmation = ActionMessageDialog(activity)
    private val historySheet = CustomerHistorySheet(activity, repository, visibility, true)
    // Views owned by the current session. close() closes each of them and sets it to null before a
    // new session builds its own.
    private var page: CustomerEditPageView? = null
    private var history: CustomerHistoryPager? = null
    private var query: ManagedCustomerHistoryQueryView? = null
    // Counter for the session. Example: show() calls close(), which moves it from 0 to 1, and the
    // session captures 1. If the user then leaves and close() moves it to 2, a save result from
    // the old session compares 1 with 2 and is dropped.
    private var generation = 0
    // Set while a save or delete is in flight, and cleared in its result callback or by close().
    // It makes repeated taps no-ops.
    private var saving = false
    // Set while a location task runs. locationTask ignores new requests until its finally block or
    // close() clears it.
    private var locating = false

    // Nested functions and lambdas below capture data, the callbacks and this call's generation.
    // Because of that, every redraw goes through a fresh show() rather than by mutating the
    // current page.
    fun show(
        data: CustomerEditData,
        save: (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit,
        delete: (CustomerEditData, (Result<Unit>) -> Unit) -> Unit,
        editing: Boolean,
        restrictedProfile: Boolean = false,
        startOnHistory: Boolean = false,
        completingCreation: Boolean = false
    ) {
        // Must run first: it bumps the generation, cancels coroutines still pending and resets the
        // flags, so nothing from the previous session can finish into the new one.
        close()
        // Callbacks started by this call are ignored once a later show() or close() bumps the generation.
        val generation = this.generation
        // One customer type string feeds the history pager, the history query and the location
        // updater, so all three agree.
        val type = if (data.isPurchaseCustomer) "PURCHASE" else "DELIVERY"
        // Declared before they are assigned because openHistoryQuery's back action refers to both.
        // Both are assigned before display() first draws anything that could trigger that action.
        lateinit var display: () -> Unit
        lateinit var openMasterHistory: () -> Unit
        // The pager fetches managed history ten entries at a time by cursor. close() later closes
        // it through the history field.
        val source = CustomerHistoryPager(data.customerId, type) { cursor, refresh ->
            repository.historyPage(
                customerId = data.customerId,
                type = type,
                cursor = cursor,
                includeSummary = refresh,
                limit = 10,
                managedActivities = true
            )
        }.also { history = it }
        // Read-only editing applies only to a restricted profile that is being edited. In that
        // mode, history is shown inline and cancel or back returns to view mode.
        val readOnlyEditing = editing && restrictedProfile
        // Built lazily on the first openMasterHistory call and then reused, so reopening the sheet
        // keeps the same content and pager.
        var historyContent: ManagedCustomerHistoryContent? = null

        fun openHistoryQuery() {
            // The history sheet is released and any earlier query is closed, so at most one
            // history view is open when the query page replaces the profile page.
            historySheet.release()
            query?.close()
            val content = ManagedCustomerHistoryQueryView(
                context = activity,
                repository = repository,
                customerId = data.customerId,
                type = type,
                completedCards = restrictedProfile
            ).also { query = it }
            // Going back closes the query, redraws the profile page, and reopens the history sheet
            // only when history is not already inline.
            val back = {
                content.close()
                query = null
                display()
                if (!readOnlyEditing) openMasterHistory()
            }
            host.showPage(
                title = activity.getString(R.string.customer_flat_history_title),
                content = content,
                bottomActions = listOf(
                    DetailPageBottomAction(activity.getString(R.string.action_back), back, secondary = true)
                ),
                onBack = back
            )
        }

        // The history sheet gets the cached history content, created on first use with the shared
        // pager.
        openMasterHistory = {
            val content = historyContent ?: ManagedCustomerHistoryContent(
                context = activity,
                pager = source,
                onVisibility = visibility,
                completedCards = restrictedProfile,
                moreQuery = ::openHistoryQuery
            ).also { historyContent = it }
            historySheet.show(
                customerId = data.customerId,
                customerName = data.customerName,
                type = if (data.isPurchaseCustomer) {
                    CustomerBusinessType.PURCHASE
                } else {
                    CustomerBusinessType.DELIVERY
                },
                content = content
            )
        }

        // Outside read-only editing, the support gets an empty placeholder view, because history
        // lives in the sheet. In read-only editing, the support gets a
        // ManagedCustomerHistoryContent fixed to the delivery and purchase view.
        val initialContent: View = if (!readOnlyEditing) {
            android.view.View(activity)
        } else {
            ManagedCustomerHistoryContent(
                context = activity,
                pager = source,
                onVisibility = visibility,
                completedCards = true,
                moreQuery = ::openHistoryQuery
            )
        }

        // Runs one location attempt. It claims the task, reads the position, claims the task
        // again, resolves an address, and reports through completion only if the session is still
        // current.
        fun locationTask(
            taskId: String?,
            completion: (Result<ManagedCustomerLocation>) -> Unit
        ) {
            // A second request while one is running is silently dropped, and its completion is
            // never called.
            if (locating) return
            locating = true
            scope.launch {
                try {
                    // A null taskId asks the updater for a task, and the returned id owns the
                    // result.
                    val ownedTaskId = locator.requireTask(type, taskId)
                    // Anything other than Located becomes a failure. The message is thrown through
                    // error() or the wrapped exception is rethrown, and then the generic Exception
                    // branch reports it.
                    val located = when (val located = locator.locate()) {
                        is CustomerLocationReadResult.Located -> located
                        CustomerLocationReadResult.PermissionRequested -> {
                            error("请允许定位权限后重试")
                        }
                        CustomerLocationReadResult.ServiceDisabled -> {
                            error("请先开启系统定位服务")
                        }
                        CustomerLocationReadResult.LocationUnavailable -> {
                            error("未获取到当前位置，请移到开阔处后重试")
                        }
                        is CustomerLocationReadResult.Failure -> {
                            throw located.error
                        }
                    }
                    val ownedLocated = ManagedCustomerLocation(
                        latitude = located.latitude,
                        longitude = located.longitude,
                        taskKey = ownedTaskId
                    )
                    // Ownership is checked again after the possibly slow location read, so a task
                    // lost in the meantime fails instead of reporting.
                    locator.requireTask(type, ownedTaskId)
                    // The resolver is optional, and its result may be null. When it is absent, the
                    // location is reported with a null address. Coordinates are sent as plain
                    // decimal strings without exponent notation.
                    val address = repository.api.customerLocationResolver?.invoke(
                        StoreCustomerLocationPayload(
                            latitude = ownedLocated.latitude.toPlainString(),
                            longitude = ownedLocated.longitude.toPlainString()
                        )
                    )?.address
                    if (generation == this@ManagedDeliveryProfileCoordinator.generation) {
                        completion(Result.success(ownedLocated.copy(address = address)))
                    }
                } catch (error: CancellationException) {
                    // Cancellation from close() or release() is rethrown so the coroutine ends
                    // quietly instead of reporting a failure to a stale page.
                    throw error
                } catch (error: Exception) {
                    if (generation == this@ManagedDeliveryProfileCoordinator.generation) {
                        completion(Result.failure(error))
                    }
                } finally {
                    // Runs on success, failure and cancellation alike, so the flag is never left
                    // set by this task.
                    locating = false
                }
            }
        }

        // Every callback the edit page can use goes through this support object. Asynchronous ones
        // answer through the completion they receive and stay silent once the session is stale.
        val support = ManagedDeliveryProfileSupport(
            history = initialContent,
            delete = {
                if ((editing || !restrictedProfile) && !saving) {
                    ActionMessageDialog(activity).showMessage(
                        ActionMessageDialogConfig(
                            type = MessageType.WARNING,
                            message = activity.getString(R.string.customer_flat_delete_message, data.customerName),
                            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                            title = activity.getString(R.string.customer_flat_delete_title),
                            confirmLabel = activity.getString(R.string.customer_flat_delete),
                            onConfirm = {
                                `protected` {
                                // Checked again inside `protected` because that wrapper may run
                                // the block later, after another operation has started.
                                if (!saving) {
                                    saving = true
                                    delete(data) { result ->
                                        saving = false
                                        // The flag is cleared whatever the outcome. The page is
                                        // dismissed only when the delete succeeds and this session
                                        // is still current. A failure leaves the page open.
                                        if (
                                            generation == this.generation &&
                                            result.isSuccess
                                        ) {
                                            dismiss()
                                        }
                                    }
                                }
                            }
                            }
                        )
                    )
                }
            },
            capture = { completion -> locationTask(null, completion) },
            loadOrder = { group, position, completion ->
                scope.launch {
                    try {
                        // The preview is fetched for the given group and position. Either result
                        // or failure goes back only to the session that asked.
                        val result = repository.deliveryOrderPreview(data.customerId, group, position)
                        if (generation == this@ManagedDeliveryProfileCoordinator.generation) {
                            completion(Result.success(result))
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (generation == this@ManagedDeliveryProfileCoordinator.generation) {
                            completion(Result.failure(error))
                        }
                    }
                }
            },
            visibility = visibility,
            restrictedProfile = restrictedProfile,
            confirmCapture = { result, startUpdate, completion ->
                scope.launch {
                    try {
                        // confirmLocation runs the confirmation dialog. The isCurrentSession check
                        // lets it proceed only while this session is current, nothing is saving or
                        // locating, and the host is still shown.
                        locator.confirmLocation(
                            context = activity,
                            dialog = locationConfirmation,
                            customerType = type,
                            customerName = result,
                            isCurrent = {
                                generation == this@ManagedDeliveryProfileCoordinator.generation &&
                                    !saving &&
                                    !locating &&
                                    host.isShown
                            },
                            onConfirm = {
                                startUpdate()
                                locationTask(it, completion)
                            }
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (generation == this@ManagedDeliveryProfileCoordinator.generation) {
                            completion(Result.failure(error))
                        }
                    }
                }
            },
            viewLocation = { decimal, decimal2 ->
                navigation.open(data.customerName, decimal, decimal2)
            },
            saveInline = { draft, completion ->
                val publishSave = {
                    if (!saving && generation == this.generation) {
                        saving = true
                        save(draft) { result ->
                            saving = false
                            if (generation == this.generation) {
                                // The save only counts if matchesManagedQuickEdit accepts the base
                                // data, the draft and the saved result together. Otherwise the
                                // completion receives a failure, and the page is not rebuilt.
                                val finalResult = runCatching {
                                    val saved = result.getOrThrow()
                                    check(
                                        matchesManagedQuickEdit(
                                            original = data,
                                            proposed = draft,
                                            saved = saved
                                        )
                                    ) { "客户资料已变化，本次修改未保存，请重新查看后保存" }
                                    saved
                                }
                                // The completion is told first. On success, the page is then
                                // rebuilt in view mode from the saved data, keeping the
                                // restriction and completingCreation flags.
                                completion(finalResult)
                                finalResult.onSuccess { saved ->
                                    show(
                                        data = saved,
                                        save = save,
                                        delete = delete,
                                        editing = false,
                                        restrictedProfile = restrictedProfile,
                                        completingCreation = completingCreation
                                    )
                                }
                            }
                        }
                    } else {
                        completion(
                            Result.failure(IllegalStateException("客户资料状态已变化，请重新查看后保存"))
                        )
                    }
                }
                if (activity is MainActivity) {
                    activity.sessionAccessController.runProtectedOperationWithResult(
                        action = publishSave
                    ) { message ->
                        completion(Result.failure(IllegalStateException(message)))
                    }
                } else {
                    `protected`(publishSave)
                }
            },
            showHistory = { openMasterHistory() },
            loadKeyboardPreference = { completion ->
                scope.launch {
                    try {
                        val enabled = repository.useBuiltInCustomerKeyboard()
                        if (generation == this@ManagedDeliveryProfileCoordinator.generation) {
                            completion(Result.success(enabled))
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        if (generation == this@ManagedDeliveryProfileCoordinator.generation) {
                            completion(Result.failure(error))
                        }
                    }
                }
            }
        )
        // The edit page receives completingCreation through a copy of the data, because the
        // caller's data object is not modified. The page is kept in the page field so close() can
        // close its managed panels.
        val content = CustomerEditPageView(
            context = activity,
            data = data.copy(creationDraft = completingCreation),
            requestImage = requestImage,
            flash = flash,
            visibility = visibility,
            transactionHistoryOnly = readOnlyEditing,
            support = support
        ).also { page = it }
        // When startOnHistory is true, the history panel opens on the fresh page before it is
        // displayed.
        if (startOnHistory) content.showManagedHistory()
        // Draws or redraws the profile page on the host. openHistoryQuery's back action calls it
        // again to restore the page after the query.
        display = {
            val reopenDisplay = {
                if (!saving) show(
                    data = data,
                    save = save,
                    delete = delete,
                    editing = false,
                    restrictedProfile = restrictedProfile,
                    completingCreation = completingCreation
                )
            }
            onEditingBackChanged(if (readOnlyEditing) reopenDisplay else null)
            val actions = if (readOnlyEditing) {
                listOf(
                    DetailPageBottomAction(
                        activity.getString(R.string.action_cancel),
                        reopenDisplay,
                        enabled = true
                    ),
                    DetailPageBottomAction(
                        activity.getString(R.string.action_save),
                        {
                            // Saving is refused while a save or location task runs. If
                            // collectValidatedData returns null, nothing is saved.
                            if (!saving && !locating) {
                                content.collectValidatedData()?.let { validated ->
                                    `protected` {
                                        if (!saving) {
                                            saving = true
                                            save(validated) { result ->
                                                saving = false
                                                // Results from a stale session are ignored. A
                                                // failure here leaves the page as it is, and the
                                                // flag is already cleared so the user can try again.
                                                if (generation == this.generation) {
                                                    result.onSuccess {
                                                        show(
                                                            data = it,
                                                            save = save,
                                                            delete = delete,
                                                            editing = false,
                                                            restrictedProfile = restrictedProfile,
                                                            completingCreation = completingCreation
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        },
                        primary = true
                    )
                )
            } else {
                listOf(
                    DetailPageBottomAction(
                        activity.getString(R.string.action_back),
                        dismiss,
                        secondary = true
                    )
                )
            }
            host.showPage(
                title = if (completingCreation) {
                    "完善客户资料"
                } else {
                    activity.getString(
                        if (!restrictedProfile) {
                            R.string.customer_view_title
                        } else if (data.isPurchaseCustomer) {
                            R.string.purchase_customer_detail_page_title
                        } else {
                            R.string.delivery_customer_detail_page_title
                        }
                    )
                },
                content = content,
                titleActions = when {
                    completingCreation -> emptyList()
                    // Outside read-only editing, the title action opens the transaction history
                    // panel. In read-only editing, it works like cancel and returns to view mode.
                    !readOnlyEditing -> listOf(
                        PageTitleAction(
                            iconRes = R.drawable.ic_management_history,
                            tintColorRes = R.color.card_background,
                            label = "交易记录",
                            onClick = { content.showManagedHistory() }
                        )
                    )
                    readOnlyEditing -> listOf(
                        PageTitleAction(
                            iconRes = R.drawable.ic_customer_edit,
                            tintColorRes = R.color.card_background,
                            label = activity.getString(R.string.action_cancel),
                            onClick = reopenDisplay
                        )
                    )
                    else -> listOf(
                        PageTitleAction(
                            iconRes = R.drawable.ic_customer_edit,
                            tintColorRes = R.color.card_background,
                            label = activity.getString(R.string.customer_action_edit),
                            onClick = {
                                show(
                                    data = data,
                                    save = save,
                                    delete = delete,
                                    editing = true,
                                    restrictedProfile = restrictedProfile,
                                    completingCreation = completingCreation
                                )
                            }
                        )
                    )
                },
                bottomActions = actions,
                onBack = if (readOnlyEditing) reopenDisplay else dismiss
            )
        }
        display()
    }

    // Ends the current session without touching the navigation controller or the scope itself, so
    // show() can start a new session afterwards.
    fun close() {
        onEditingBackChanged(null)
        // Bumping the generation stops the completion of every callback still pending from the old
        // session.
        generation++
        scope.coroutineContext.cancelChildren()
        // The flags are reset here because cancelled or stale callbacks might otherwise leave them
        // set and block the next session.
        saving = false
        locating = false
        locationConfirmation.dismiss()
        historySheet.release()
        page?.closeManagedPanels()
        page = null
        history?.close()
        history = null
        query?.close()
        query = null
    }

    // Final teardown: after scope.cancel(), later launches on this scope never run, so the
    // coordinator must not be shown again.
    fun release() {
        close()
        navigation.release()
        scope.cancel()
    }
}
