/*
 * Drives the customer detail page and the customer actions reached from the delivery worklist, as
 * extension functions that share the coordinator's mutable state. The operationRunning,
 * detailPageOpen and customerLocationJob flags keep operations from overlapping. Each async read
 * captures detailReadGeneration and drops its result if the counter has moved or the page has
 * closed. Loading goes from loadCustomerDetail to readProfile to showCustomerDetailView, which
 * either builds a detail page or hands the customer to the staff profile flow. Edit mode, location
 * updates and deposit refunds each run as one exclusive operation, then report the change through
 * onCustomerProfileUpdated and a worklist refresh.
 */
package com.zendalia.deviceinfo

import android.util.Log
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.deliveryOrder
import com.zendalia.deviceinfo.data.historyPage
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import com.zendalia.deviceinfo.ui.CustomerDetailLoadingPageView
import com.zendalia.deviceinfo.ui.CustomerHistoryPager
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.HalfHeightInputSheetConfig
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.PendingDeliveryCustomer
import com.zendalia.deviceinfo.ui.PendingDeliveryCustomerDetailPageView
import com.zendalia.deviceinfo.ui.PendingPaymentCustomer
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Opens a pending-delivery customer with the expected type left at its DELIVERY default and the
 * profile, not the history, shown first.
 */
internal fun CustomerDeliveryWorklistCoordinator.showCustomerDetail(customer: PendingDeliveryCustomer) {
    loadCustomerDetail(customerId = customer.customerId, startOnHistory = false)
}

/**
 * The PURCHASE type is checked in readProfile, so a loaded detail of any other type is treated as
 * a failed read.
 */
internal fun CustomerDeliveryWorklistCoordinator.openPurchaseCustomerDetails(customerId: String) {
    loadCustomerDetail(customerId = customerId, startOnHistory = false, expectedCustomerType = "PURCHASE")
}

/**
 * Starting on history also makes readProfile pass false as the second argument of
 * customerRepository.customer, because that argument is !startOnHistory.
 */
internal fun CustomerDeliveryWorklistCoordinator.showCustomerAccountHistory(customer: PendingPaymentCustomer) {
    loadCustomerDetail(customerId = customer.customerId, startOnHistory = true)
}

/**
 * Shows the detail page in a loading state, then starts the first profile read. The call is
 * ignored while another operation runs, while a detail page is already open, or when the id is
 * blank. expectedCustomerType picks the page title, and the loaded customer must match it.
 */
internal fun CustomerDeliveryWorklistCoordinator.loadCustomerDetail(
    customerId: String,
    startOnHistory: Boolean,
    expectedCustomerType: String = "DELIVERY",
) {
    if (operationRunning || detailPageOpen || customerId.isBlank()) return
    // Only one history pager stays live: the old one is closed before it is replaced. readProfile
    // later checks this exact instance by identity.
    customerHistory?.close()
    // The pager fetches pages on demand through historyPage, passing along the cursor and the
    // includeSummary flag it is asked for.
    val historySource = CustomerHistoryPager(customerId, expectedCustomerType) { cursor, includeSummary ->
        customerRepository.historyPage(customerId, expectedCustomerType, cursor, includeSummary)
    }
    customerHistory = historySource
    // lateinit breaks a cycle: readProfile uses content, while content's constructor takes
    // ::readProfile as its retry callback. content is assigned below before readProfile first
    // runs.
    lateinit var content: CustomerDetailLoadingPageView
    // One local function serves the first load and both retry hooks, so every read follows the
    // same staleness rules.
    fun readProfile() {
        // Cancels any earlier read so two retries never race to fill the same page.
        detailLoadJob?.cancel()
        // Example: the counter goes from 4 to 5. A read that captured 4 and finishes later sees
        // the mismatch and returns without touching the page.
        detailReadGeneration += 1
        val generation = detailReadGeneration
        // The history invalidation version is captured at the start of the read.
        // showCustomerDetailView applies the returned summary only if that version is unchanged,
        // so a summary fetched before an invalidate cannot overwrite newer data.
        val historyVersion = historySource.invalidationVersion
        // Clears the failed state so a retry shows loading again instead of the old error.
        content.setFailed(false)
        detailLoadJob = scope.launch {
            try {
                // The second argument is true except when the page opens on history.
                val detail = customerRepository.customer(customerId, !startOnHistory)
                // A newer read, a closed page or a replaced pager makes this result stale.
                if (generation != detailReadGeneration || !detailPageOpen || customerHistory !== historySource) return@launch
                // require throws IllegalArgumentException if the server returns a different id or
                // type. The generic handler below catches it and shows the failed state.
                require(
                    detail.summary.id == customerId &&
                        detail.summary.customerType == expectedCustomerType,
                )
                // Passes the tab the user is viewing now, not the initial one, so the rebuilt page
                // keeps their choice.
                showCustomerDetailView(detail, content.isHistoryVisible(), historyVersion)
            } catch (error: CancellationException) {
                // Cancellation, for example from a newer readProfile, is rethrown so it is never
                // shown as a load failure.
                throw error
            } catch (error: Exception) {
                // A failure that arrives after a newer read, after the page closed, or after the
                // pager was replaced is ignored, just like a stale success.
                if (generation != detailReadGeneration || !detailPageOpen || customerHistory !== historySource) return@launch
                // When handleTerminalApiFailure reports the error as handled, the page is left
                // without the failed state.
                if (!(error is ApiException && handleTerminalApiFailure(error))) {
                    content.setFailed(true)
                }
            } finally {
                // Only the latest read clears detailLoadJob. An older, cancelled job that finishes
                // late must not null out the newer job's reference.
                if (generation == detailReadGeneration) {
                    detailLoadJob = null
                }
            }
        }
    }
    content = CustomerDetailLoadingPageView(
        context = context,
        pager = historySource,
        startOnHistory = startOnHistory,
        onVisibility = onBottomSafeAreaVisibilityChanged,
        retry = ::readProfile,
    )
    // Any type other than DELIVERY gets the purchase title.
    detailPageView.showPage(
        title = context.getString(
            if (expectedCustomerType == "DELIVERY") {
                R.string.delivery_customer_detail_page_title
            } else {
                R.string.purchase_customer_detail_page_title
            },
        ),
        content = content,
        bottomActions = listOf(
            DetailPageBottomAction(
                context.getString(R.string.action_back),
                ::dismissDetailPage,
                secondary = true,
            ),
        ),
        onOnlineRefresh = ::readProfile,
        onBack = ::dismissDetailPage,
    )
    // Set after showPage but before readProfile, because the read's result check requires
    // detailPageOpen to be true.
    detailPageOpen = true
    // Runs once for this open; showCustomerDetailView repeats the hook only when the page was
    // closed.
    onDetailPageOpened()
    readProfile()
}

/**
 * Replaces the loaded or loading content with the final view for this customer. summaryVersion is
 * the history version captured when the read began; null means the history summary is left alone.
 */
internal fun CustomerDeliveryWorklistCoordinator.showCustomerDetailView(
    customer: StoreCustomerDetail,
    startOnHistory: Boolean = false,
    summaryVersion: Int? = null,
) {
    // A null pager, or one created for another customer, fails this check, so late results for a
    // different customer are dropped.
    if (customerHistory?.customerId != customer.summary.id) return
    // Example: a read started at version 2 and invalidate has since raised it to 3. Since 2 ≠ 3,
    // the possibly stale summary is not written.
    if (
        summaryVersion != null &&
        summaryVersion == customerHistory?.invalidationVersion
    ) {
        customerHistory?.updateSummary(customer.historySummary)
    }
    // Captured before any flag changes: only an open from the closed state triggers
    // onDetailPageOpened, and rebuilding an already open page does not.
    val shouldRequestSafeArea = !detailPageOpen
    val isDeliveryCustomer = customer.summary.customerType == "DELIVERY"
    // The view page has no pending edit. showCustomerDetailEditMode sets this back action again
    // when editing starts.
    customerDetailBackAction = null
    // Types other than DELIVERY and PURCHASE get this in-app detail page. The two listed types are
    // handed to staffProfileServer further down.
    if (customer.summary.customerType !in setOf("DELIVERY", "PURCHASE")) {
        val content = PendingDeliveryCustomerDetailPageView(
            context = context,
            customer = customer,
            startOnHistory = startOnHistory,
            onLocationUpdateRequested = { page -> confirmCustomerLocationUpdate(page) },
            onDepositRefundRequested = { detail -> showCustomerDepositRefund(detail) },
            loadDeliveryOrder = customerDeliveryOrderLoader(customer),
            onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
            onFlashMessage = { message, type -> showMessage(message, type) },
            onDefaultPaymentChangeRequested = { page, method ->
                saveCustomerDefaultPayment(page, method)
            },
            historyPager = customerHistory,
        )
        // The edit action and retry each check operationRunning and detailPageOpen again when
        // tapped, because the page can outlive the state it was built in.
        detailPageView.showPage(
            title = context.getString(
                if (isDeliveryCustomer) {
                    R.string.delivery_customer_detail_page_title
                } else {
                    R.string.purchase_customer_detail_page_title
                },
            ),
            content = content,
            titleActions = listOf(
                PageTitleAction(
                    iconRes = R.drawable.ic_customer_edit,
                    tintColorRes = R.color.card_background,
                    label = context.getString(R.string.customer_action_edit),
                    onClick = {
                        if (detailPageOpen && !operationRunning) {
                            // Edit mode starts from the page's current snapshot, which can hold a
                            // location applied after this page was built.
                            showCustomerDetailEditMode(content.currentCustomerSnapshot())
                        }
                    },
                ),
            ),
            bottomActions = listOf(
                DetailPageBottomAction(
                    context.getString(R.string.action_back),
                    ::dismissDetailPage,
                    secondary = true,
                ),
            ),
            onOnlineRefresh = {
                if (
                    operationRunning ||
                    !detailPageOpen ||
                    detailLoadJob?.isActive == true
                ) {
                    // Retry does nothing while another operation runs, after the page closed, or
                    // while a load job is still active.
                    return@showPage
                }
                detailReadGeneration += 1
                val generation = detailReadGeneration
                val expectedHistoryVersion = customerHistory?.invalidationVersion
                detailLoadJob = scope.launch {
                    // The refresh receives the generation and history version captured here, in
                    // the same way readProfile captures them.
                    refreshCustomerDetailPage(
                        customer = customer,
                        content = content,
                        ticket = generation,
                        summaryVersion = expectedHistoryVersion,
                    )
                }
            },
            onBack = ::dismissDetailPage,
        )
        // Marked open after showPage, and the open hook fires only on the first open, per
        // shouldRequestSafeArea.
        detailPageOpen = true
        if (shouldRequestSafeArea) {
            onDetailPageOpened()
        }
        return
    }

    // Marked open before the async delivery-order read, so the open check after that read can
    // pass.
    detailPageOpen = true
    if (shouldRequestSafeArea) {
        onDetailPageOpened()
    }
    // Captured without incrementing. A later read bumps the counter, and this launch then drops
    // its result.
    val generation = detailReadGeneration
    scope.launch {
        // A failed delivery-order lookup is not fatal: it becomes null and the tag falls back
        // below. Cancellation is still rethrown.
        val primaryRoute = try {
            customerRepository.deliveryOrder(
                customerId = customer.summary.id,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        // A result for a closed page, or one overtaken by a newer read, is discarded before
        // anything is opened.
        if (!detailPageOpen || generation != detailReadGeneration) return@launch
        // Tag precedence: a non-blank group name from the delivery order; otherwise the ungrouped
        // string when groupId is null; otherwise the fixed literal label. Example: name "" with
        // groupId 7 gives the literal label.
        val stateTagText = primaryRoute?.groupName
            ?.takeIf(String::isNotBlank)
            ?: if (customer.summary.groupId == null) {
                context.getString(R.string.customer_category_ungrouped)
            } else {
                "原分组"
            }
        // onOpen shows staffProfile with the edit data and its save and delete routines, and keeps
        // the original startOnHistory choice. onCustomerUpdated launches onCustomerSummaryCreated
        // in the coordinator scope.
        staffProfileServer.openCreated(
            customer = customer,
            businessTypeName = context.getString(
                if (isDeliveryCustomer) {
                    R.string.customer_type_delivery
                } else {
                    R.string.customer_type_purchase
                },
            ),
            categoryName = stateTagText,
            otherCustomerNames = emptySet(),
            onOpen = { data, save, delete ->
                staffProfile.show(
                    data = data,
                    save = save,
                    delete = delete,
                    editing = false,
                    startOnHistory = startOnHistory,
                )
            },
            onCustomerUpdated = { scope.launch { onCustomerSummaryCreated(customer) } },
            onCustomerDeleted = { dismissDetailPage() },
        )
    }
}

/**
 * Builds the edit-mode page. Save and cancel share one saveState, so cancel can tell whether an
 * earlier save already confirmed some changes.
 */
internal fun CustomerDeliveryWorklistCoordinator.showCustomerDetailEditMode(
    customer: StoreCustomerDetail,
) {
    // A new state for each edit session, so progress from a previous session never carries over.
    val saveState = CustomerDetailProfileSaveState()
    // Unlike the view page, this one starts in edit mode and gets the image-selection callback,
    // with no deposit-refund or payment-save callback.
    val content = PendingDeliveryCustomerDetailPageView(
        context = context,
        customer = customer,
        editing = true,
        onLocationUpdateRequested = { page -> confirmCustomerLocationUpdate(page) },
        loadDeliveryOrder = customerDeliveryOrderLoader(customer),
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        onFlashMessage = { message, type -> showMessage(message, type) },
        requestImage = requestCustomerImage,
        historyPager = customerHistory,
    )
    // One lambda serves the cancel button, system back and customerDetailBackAction, so every exit
    // goes through cancelCustomerDetailEditing.
    val backAction = {
        cancelCustomerDetailEditing(content, saveState)
    }
    // Stored on the coordinator so back handling outside this page reaches the same cancel logic;
    // showCustomerDetailView clears it.
    customerDetailBackAction = backAction
    detailPageView.showPage(
        title = context.getString(
            if (customer.summary.customerType == "DELIVERY") {
                R.string.delivery_customer_detail_page_title
            } else {
                R.string.purchase_customer_detail_page_title
            },
        ),
        content = content,
        bottomActions = listOf(
            DetailPageBottomAction(
                text = context.getString(R.string.action_cancel),
                onClick = backAction,
                primary = false,
                secondary = true,
            ),
            DetailPageBottomAction(
                text = context.getString(R.string.action_save),
                onClick = {
                    saveCustomerDetailProfile(content, saveState)
                },
                primary = true,
            ),
        ),
        onBack = backAction,
    )
}

/**
 * Reads the page snapshot at tap time, so the confirmation shows the latest name and type. The
 * confirmed task key is passed on to the update.
 */
internal fun CustomerDeliveryWorklistCoordinator.confirmCustomerLocationUpdate(
    content: PendingDeliveryCustomerDetailPageView,
) {
    val customer = content.currentCustomerSnapshot().summary
    withCustomerLocationConfirmation(
        customerType = customer.customerType,
        customerName = customer.name,
    ) { taskKey ->
        updateCustomerLocationToCurrent(content, taskKey)
    }
}

/**
 * Updates a customer shown on the detail page. On success the page itself applies the saved
 * location; on a version conflict the customer is reloaded by id.
 */
internal fun CustomerDeliveryWorklistCoordinator.updateCustomerLocationToCurrent(
    content: PendingDeliveryCustomerDetailPageView,
    taskKey: String,
) {
    // The snapshot serves both as the updater's initial detail and as the id source for the
    // conflict reload.
    val original = content.currentCustomerSnapshot()
    startCustomerLocationUpdate(
        customerId = original.summary.id,
        original = original,
        customerType = original.summary.customerType,
        expectedTaskKey = taskKey,
        setUpdating = content::setLocationUpdating,
        onSaved = { saved ->
            content.applySavedLocation(saved)
            onCustomerProfileUpdated(saved.summary)
            reconcileWorklistAfterCustomerProfileChange()
            showMessage(
                if (saved.changePendingReview) {
                    R.string.customer_change_pending_review
                } else {
                    R.string.delivery_customer_detail_location_updated
                },
                MessageType.TIP,
            )
        },
        onVersionConflict = {
            reloadCustomerDetailAfterConflict(original.summary.id)
        },
    )
}

/**
 * Hands the worklist row's name and coordinates straight to the navigation controller.
 */
internal fun CustomerDeliveryWorklistCoordinator.openCustomerNavigation(
    customer: PendingDeliveryCustomer,
) {
    navigationController.open(
        name = customer.customerName,
        latitude = customer.latitude,
        longitude = customer.longitude,
    )
}

/**
 * Worklist rows are always delivery customers, so the type is fixed to DELIVERY.
 */
internal fun CustomerDeliveryWorklistCoordinator.confirmPendingCustomerLocationUpdate(
    customer: PendingDeliveryCustomer,
) {
    withCustomerLocationConfirmation(
        customerType = "DELIVERY",
        customerName = customer.customerName,
    ) { taskKey ->
        updatePendingCustomerLocationToCurrent(customer, taskKey)
    }
}

/**
 * No detail page is involved here, so there is no original detail and no progress indicator. A
 * conflict only refreshes the worklist and shows the conflict error.
 */
internal fun CustomerDeliveryWorklistCoordinator.updatePendingCustomerLocationToCurrent(
    customer: PendingDeliveryCustomer,
    taskKey: String,
) {
    startCustomerLocationUpdate(
        customerId = customer.customerId,
        original = null,
        customerType = "DELIVERY",
        expectedTaskKey = taskKey,
        setUpdating = {},
        onSaved = { saved ->
            onCustomerProfileUpdated(saved.summary)
            reconcileWorklistAfterCustomerProfileChange()
            showMessage(
                if (saved.changePendingReview) {
                    R.string.customer_change_pending_review
                } else {
                    R.string.delivery_customer_detail_location_updated
                },
                MessageType.TIP,
            )
        },
        onVersionConflict = {
            reconcileWorklistAfterCustomerProfileChange()
            showMessage(R.string.customer_version_conflict, MessageType.ERROR)
        },
    )
}

/**
 * Runs one location update as an exclusive operation. The caller's callbacks decide how success
 * and a version conflict are shown.
 */
internal fun CustomerDeliveryWorklistCoordinator.startCustomerLocationUpdate(
    customerId: String,
    original: StoreCustomerDetail?,
    customerType: String,
    expectedTaskKey: String,
    setUpdating: (Boolean) -> Unit,
    onSaved: suspend (StoreCustomerDetail) -> Unit,
    onVersionConflict: suspend () -> Unit,
) {
    // A busy coordinator rejects the request, and setUpdating(false) resets any indicator the
    // caller turned on.
    if (operationRunning || customerLocationJob != null) {
        setUpdating(false)
        return
    }
    // The result is kept only if this page is still shown: the detail page when it is open,
    // otherwise the worklist page.
    val expectedPage = if (detailPageOpen) detailPageView else pageView
    val generation = detailReadGeneration
    if (!expectedPage.isShown) return
    // Set before the job exists and cleared in its finally block, whatever the outcome, including
    // cancellation.
    operationRunning = true
    setUpdating(true)
    // LAZY start means the body, including the finally that clears customerLocationJob, cannot run
    // before the job is stored below.
    val job = scope.launch(start = CoroutineStart.LAZY) {
        try {
            // isCurrent lets the updater check mid-flight that the page is still shown and that no
            // newer read has started.
            when (
                val result = customerLocationUpdater.update(
                    customerId = customerId,
                    original = original,
                    customerType = customerType,
                    expectedTaskKey = expectedTaskKey,
                    isCurrent = {
                        expectedPage.isShown && generation == detailReadGeneration
                    },
                )
            ) {
                is CustomerLocationUpdateResult.Saved -> onSaved(result.customer)
                // Only the non-saved outcomes reset the indicator here. The saved outcome is left
                // to onSaved.
                CustomerLocationUpdateResult.PermissionRequested -> {
                    setUpdating(false)
                    showMessage(
                        R.string.delivery_customer_detail_location_permission_required,
                        MessageType.WARNING,
                    )
                }
                CustomerLocationUpdateResult.ServiceDisabled -> {
                    setUpdating(false)
                    showMessage(
                        R.string.delivery_customer_detail_location_service_disabled,
                        MessageType.WARNING,
                    )
                }
                CustomerLocationUpdateResult.LocationUnavailable -> {
                    setUpdating(false)
                    showMessage(
                        R.string.delivery_customer_detail_location_update_failed,
                        MessageType.WARNING,
                    )
                }
                is CustomerLocationUpdateResult.ApiFailure -> {
                    val error = result.error
                    // The API error code is logged along with the exception.
                    Log.e(
                        "DeliveryWorklist",
                        "Unable to save delivery customer location: ${error.code}",
                        error,
                    )
                    setUpdating(false)
                    // Terminal failures are handled first. Next, CUSTOMER_VERSION_CONFLICT goes to
                    // the caller's conflict handler. Anything else gets a stage-specific warning.
                    if (!handleTerminalApiFailure(error)) {
                        if (error.code == "CUSTOMER_VERSION_CONFLICT") {
                            onVersionConflict()
                        } else {
                            showMessage(
                                customerLocationFailureMessage(
                                    error = error,
                                    stage = result.stage,
                                    customerType = customerType,
                                ),
                                MessageType.WARNING,
                            )
                        }
                    }
                }
                is CustomerLocationUpdateResult.Failure -> {
                    // A non-API failure gets the same stage-based message without the terminal or
                    // conflict checks.
                    Log.e("DeliveryWorklist", "Unable to update delivery customer location", result.error)
                    setUpdating(false)
                    showMessage(
                        customerLocationFailureMessage(
                            error = result.error,
                            stage = result.stage,
                            customerType = customerType,
                        ),
                        MessageType.WARNING,
                    )
                }
            }
        } catch (error: CancellationException) {
            // On cancellation the indicator is reset before rethrowing, so the page is not left
            // spinning.
            setUpdating(false)
            throw error
        } finally {
            // Both guards are always released, so later location updates and other operations are
            // not blocked.
            operationRunning = false
            customerLocationJob = null
        }
    }
    customerLocationJob = job
    job.start()
}

/**
 * Checks that nothing else is running and no dialog is showing, then runs the confirmation as a
 * profile operation. The page and generation are captured now.
 */
private fun CustomerDeliveryWorklistCoordinator.withCustomerLocationConfirmation(
    customerType: String,
    customerName: String,
    onConfirm: (String) -> Unit,
) {
    if (
        operationRunning ||
        customerLocationJob != null ||
        confirmationDialog.isShowing
    ) {
        return
    }
    val expectedPage = if (detailPageOpen) detailPageView else pageView
    val generation = detailReadGeneration
    runCustomerProfileOperation {
        // The same checks are repeated inside the block with the values captured outside, so the
        // block does nothing if the state changed before it runs.
        if (
            operationRunning ||
            customerLocationJob != null ||
            !expectedPage.isShown ||
            generation != detailReadGeneration
        ) {
            return@runCustomerProfileOperation
        }
        // confirmCustomerLocationTask receives onConfirm, which starts the actual update with a task
        // key.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            confirmCustomerLocationTask(
                customerType = customerType,
                customerName = customerName,
                onConfirm = onConfirm,
                origin = expectedPage,
                generation = generation,
            )
        }
        // Stored before start for the same reason as the lazy update job: its completion cannot
        // precede the assignment.
        customerLocationJob = job
        job.start()
    }
}

/**
 * Saves the edited profile. A null result from collectValidatedProfile means validation failed,
 * and nothing is saved.
 */
internal fun CustomerDeliveryWorklistCoordinator.saveCustomerDetailProfile(
    content: PendingDeliveryCustomerDetailPageView,
    saveState: CustomerDetailProfileSaveState,
) {
    if (operationRunning) return
    runCustomerProfileOperation {
        if (operationRunning || !detailPageOpen || !content.isShown) return@runCustomerProfileOperation
        val customer = content.currentCustomerSnapshot()
        val profile = content
            .collectValidatedProfile()
            ?: return@runCustomerProfileOperation
        // prepare records the original customer and the requested profile. The requireNotNull
        // calls depend on it having filled both.
        saveState.prepare(customer, profile)
        val original = requireNotNull(saveState.original)
        val requestedProfile = requireNotNull(saveState.profile)
        // The progress object is shared with cancelCustomerDetailEditing through saveState, so
        // cancel sees which changes were confirmed.
        val progress = saveState.progress
        operationRunning = true
        // Editing is turned off before the save starts, so the fields cannot change while it is in
        // flight.
        content.setProfileEditingEnabled(false)
        scope.launch {
            performCustomerDetailProfileSave(
                coordinator = this@saveCustomerDetailProfile,
                content = content,
                originalCustomer = original,
                requestedProfile = requestedProfile,
                progress = progress,
                original = customer,
            )
        }
    }
}

/**
 * Leaves edit mode. With no confirmed changes, the page goes back to the view from the local
 * snapshot. Otherwise the customer is reloaded from the server, because a partial save may have
 * stored some fields.
 */
private fun CustomerDeliveryWorklistCoordinator.cancelCustomerDetailEditing(
    content: PendingDeliveryCustomerDetailPageView,
    saveState: CustomerDetailProfileSaveState,
) {
    if (operationRunning) return
    if (!saveState.progress.hasConfirmedChanges) {
        // No summaryVersion is passed, so the history summary is left as it is.
        showCustomerDetailView(content.currentCustomerSnapshot())
        return
    }
    operationRunning = true
    scope.launch {
        try {
            val detail = customerRepository.customer(
                customerId = content.currentCustomerSnapshot().summary.id,
            )
            onCustomerProfileUpdated(detail.summary)
            showCustomerDetailView(detail)
            // Only delivery customers appear on the worklist, so only they trigger a refresh.
            if (detail.summary.customerType == "DELIVERY") {
                reconcileWorklistAfterCustomerProfileChange()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("DeliveryWorklist", "Unable to reload partially saved customer", error)
            showMessage(R.string.customer_load_failed, MessageType.ERROR)
        } finally {
            // Always released, so a failed reload does not lock the page.
            operationRunning = false
        }
    }
}

/**
 * Returns null for non-delivery customers. For delivery customers it returns a loader that fetches
 * the delivery order in the coordinator scope.
 */
private fun CustomerDeliveryWorklistCoordinator.customerDeliveryOrderLoader(
    customer: StoreCustomerDetail,
): (((Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit)? {
    if (customer.summary.customerType != "DELIVERY") return null
    return { completed ->
        scope.launch {
            // runCatching turns any thrown exception into a failed Result passed to the callback,
            // instead of letting it propagate.
            completed(runCatching {
                customerRepository.deliveryOrder(
                    customerId = customer.summary.id,
                )
            })
        }
    }
}

/**
 * Shows fresh data after a version conflict. A customer the caller already loaded is used as is;
 * otherwise it is fetched by id. A failed reload shows the load-failed error instead of the
 * conflict message.
 */
internal suspend fun CustomerDeliveryWorklistCoordinator.reloadCustomerDetailAfterConflict(
    customerId: String,
    loadedCustomer: StoreCustomerDetail? = null,
) {
    try {
        val current = loadedCustomer ?: customerRepository.customer(customerId = customerId)
        onCustomerProfileUpdated(current.summary)
        showCustomerDetailView(current)
        if (current.summary.customerType == "DELIVERY") reconcileWorklistAfterCustomerProfileChange()
        showMessage(R.string.customer_version_conflict, MessageType.ERROR)
    } catch (error: Exception) {
        Log.e("DeliveryWorklist", "Unable to reload conflicted delivery customer profile", error)
        showMessage(R.string.customer_load_failed, MessageType.ERROR)
    }
}

/**
 * The profile change has already been saved, so a failed worklist refresh is only logged.
 * Cancellation is still rethrown.
 */
internal suspend fun CustomerDeliveryWorklistCoordinator.reconcileWorklistAfterCustomerProfileChange() {
    try {
        homeReads.refresh()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w("DeliveryWorklist", "Customer profile saved but delivery worklist reconciliation failed", error)
    }
}

/**
 * Opens the deposit-refund sheet. The customer must be a delivery customer with a positive
 * balance, and a delivery run with a current task is required.
 */
internal fun CustomerDeliveryWorklistCoordinator.showCustomerDepositRefund(
    customer: StoreCustomerDetail,
) {
    if (
        operationRunning ||
        customer.summary.customerType != "DELIVERY" ||
        !requireDeliveryMutationAllowed()
    ) {
        return
    }
    val availableDeposit = customer.summary.depositBalance
    // signum() != 1 catches both zero and negative balances, so the sheet never opens with nothing
    // to refund.
    if (availableDeposit.signum() != 1) {
        showMessage(R.string.delivery_customer_deposit_refund_empty, MessageType.WARNING)
        return
    }
    if (!isDeliveryRunning() || currentDeliveryTask() == null) {
        showMessage(R.string.delivery_customer_deposit_refund_no_task, MessageType.WARNING)
        return
    }
    val sheet = depositRefundSheet
    sheet.showSheet(
        HalfHeightInputSheetConfig(
            titleRes = R.string.delivery_customer_deposit_refund_title,
            fieldLabelRes = R.string.delivery_customer_deposit_refund_amount,
            fieldHintRes = R.string.delivery_customer_deposit_refund_hint,
            fieldUnitRes = R.string.customer_edit_money_unit,
            fieldHelpRes = R.string.delivery_customer_deposit_refund_help,
            initialValue = availableDeposit.stripTrailingZeros().toPlainString(),
            maxLength = 12,
            submitLabelRes = R.string.delivery_customer_deposit_refund_confirm,
            validate = { value ->
                val amount = value.toBigDecimalOrNull()
                if (
                    isValidDeliveryDepositInput(value) &&
                    amount != null &&
                    amount <= availableDeposit
                ) {
                    null
                } else {
                    R.string.delivery_customer_deposit_refund_invalid
                }
            },
        ),
        onSubmit = { value ->
            submitCustomerDepositRefund(customer, BigDecimal(value))
        },
    )
}

/**
 * Submits a refund after checking the task's carried cash. The state is checked again because the
 * sheet can submit after it has changed.
 */
internal fun CustomerDeliveryWorklistCoordinator.submitCustomerDepositRefund(
    customer: StoreCustomerDetail,
    amount: BigDecimal,
) {
    if (operationRunning || !requireDeliveryMutationAllowed()) return
    val task = currentDeliveryTask()
    // A missing task or an unparsable carried amount both give null and the no-task warning.
    val carriedCash = task?.carriedChangeAmount?.toBigDecimalOrNull()
    if (carriedCash == null) {
        showMessage(R.string.delivery_customer_deposit_refund_no_task, MessageType.WARNING)
        return
    }
    // Example: 30.00 carried and 45 requested gives the cash-insufficient warning, and nothing is
    // sent.
    if (carriedCash < amount) {
        showMessage(R.string.delivery_customer_deposit_refund_cash_insufficient, MessageType.WARNING)
        return
    }
    operationRunning = true
    scope.launch {
        try {
            // Sends the balance version this customer was read with. A CUSTOMER_VERSION_CONFLICT
            // reply is shown as the stale message below.
            customerRepository.refundDeposit(
                customerId = customer.summary.id,
                expectedBalanceVersion = customer.summary.balanceVersion,
                refundAmount = amount,
            )
            // The refund changes account history, so the pager is invalidated before the customer
            // is read again.
            customerHistory?.invalidate()
            val updated = customerRepository.customer(
                customerId = customer.summary.id,
            )
            onCustomerProfileUpdated(updated.summary)
            showCustomerDetailView(updated)
            // The task snapshot is invalidated as well, along with the worklist refresh after it.
            onCustomerTaskSnapshotInvalidated()
            reconcileWorklistAfterCustomerProfileChange()
            showMessage(R.string.delivery_customer_deposit_refund_success, MessageType.TIP)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("DeliveryWorklist", "Unable to refund customer deposit", error)
            // Two codes map to the stale message; any other error, including non-API ones, gets
            // the generic refund-failed message.
            val failure = when ((error as? ApiException)?.code) {
                "CUSTOMER_VERSION_CONFLICT" ->
                    R.string.delivery_customer_deposit_refund_stale
                "CUSTOMER_DEPOSIT_REFUND_EXCEEDS_BALANCE" ->
                    R.string.delivery_customer_deposit_refund_stale
                "DELIVERY_PROCESS_NOT_RUNNING" ->
                    R.string.delivery_customer_deposit_refund_no_task
                "TASK_CARRIED_CASH_INSUFFICIENT" ->
                    R.string.delivery_customer_deposit_refund_cash_insufficient
                else -> R.string.delivery_customer_deposit_refund_failed
            }
            showMessage(failure, MessageType.WARNING)
        } finally {
            // Released in every case, so later refunds and other operations can run.
            operationRunning = false
        }
    }
}

/**
 * After a profile saved through the staff profile, the customer is read again, the new summary is
 * published and the worklist is reconciled, because the name, group or location on a row may
 * have changed.
 */
private suspend fun CustomerDeliveryWorklistCoordinator.onCustomerSummaryCreated(
    customer: StoreCustomerDetail,
) {
    try {
        val updated = customerRepository.customer(customerId = customer.summary.id)
        onCustomerProfileUpdated(updated.summary)
        if (updated.summary.customerType == "DELIVERY") reconcileWorklistAfterCustomerProfileChange()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.e("DeliveryWorklist", "Unable to reload the saved customer", error)
    }
}
