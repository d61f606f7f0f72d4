/*
 * Captures a purchase customer's location through CustomerLocationUpdater and applies the saved
 * customer to the pending list, any open payment sheets and the profile callback.
 * operationLocationContext builds a review context whose update lambda saves an already-taken fix
 * and turns every non-saved outcome into an exception for its caller.
 * confirmCustomerLocationUpdate and updateCustomerLocationToCurrent form an interactive path that
 * reports each outcome as a flash message. Both paths share customerLocationJob as a one-at-a-time
 * guard and customerLocationGeneration as a staleness token: it is captured at launch and compared
 * before any result is applied.
 */
package com.zendalia.deviceinfo.ui

import android.util.Log

import com.zendalia.deviceinfo.CustomerLocationReadResult
import com.zendalia.deviceinfo.CustomerLocationUpdateResult
import com.zendalia.deviceinfo.CustomerLocationUpdater
import com.zendalia.deviceinfo.ZendaLiaApplication
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.confirmLocation
import com.zendalia.deviceinfo.customerLocationFailureMessage
import com.zendalia.deviceinfo.customerLocationTaskMessage
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation

import java.math.RoundingMode
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal fun PurchasePageView.operationLocationContext(
    detail: StoreCustomerDetail,
    taskKey: String,
): PurchaseLocationReviewContext {
    // Account, store and generation are read once here so isCurrent can later detect that the page
    // moved to another account, store or location round.
    val ownerAccountId = activeAccountId
    val ownerStoreId = activeStoreId
    val ownerGeneration = customerLocationGeneration
    // Valid only while the view is attached and visible, the owners and generation are unchanged,
    // and the running home task still has this taskKey.
    val isCurrent: () -> Boolean = isCurrent@{
        isAttachedToWindow && isShown &&
            activeAccountId == ownerAccountId &&
            activeStoreId == ownerStoreId &&
            customerLocationGeneration == ownerGeneration &&
            homeReads.runningTask()?.taskKey == taskKey
    }
    // The customer coordinate is built from the detail's nullable latitude and longitude, so a
    // customer without stored coordinates passes nulls into DeliveryCustomerCoordinate.from.
    return PurchaseLocationReviewContext(
        coordinate = DeliveryCustomerCoordinate.from(
            detail.latitude?.toDouble(),
            detail.longitude?.toDouble(),
        ),
        isCurrent = isCurrent,
        sharedLocation = (context.applicationContext as ZendaLiaApplication)
            .appContainer
            .taskTracking
            .locationAccess(ownerAccountId, ownerStoreId, taskKey),
        save = { location: DeliveryCompletionLocation, maxAgeMillis, isFresh ->
            val isStillValid = { isCurrent() && isFresh() }
            val updateResult = CustomerLocationUpdater(
                context = context,
                customerRepository = customerRepository,
                captureLocation = {
                    if (location.usable(maxAgeMillis = maxAgeMillis)) {
                        // Both coordinates are rounded to six decimals with HALF_UP, so 31.2345675
                        // becomes 31.234568 and 121.4999994 becomes 121.499999.
                        CustomerLocationReadResult.Located(
                            latitude = location.latitude
                                .toBigDecimal()
                                .setScale(6, RoundingMode.HALF_UP),
                            longitude = location.longitude
                                .toBigDecimal()
                                .setScale(6, RoundingMode.HALF_UP),
                        )
                    } else {
                        // A fix that usable rejects for maxAgeMillis makes the reader throw
                        // instead of returning a read result.
                        throw IllegalStateException("定位已过期，请重新核对。")
                    }
                },
            ).update(
                customerId = detail.summary.id,
                customerType = "PURCHASE",
                expectedTaskKey = taskKey,
                isCurrent = isStillValid,
            )
            when (updateResult) {
                is CustomerLocationUpdateResult.Saved -> {
                    // The save can finish after the page or fix went stale, so the check is
                    // repeated and CancellationException keeps a stale result from touching the
                    // UI.
                    if (!isStillValid()) throw CancellationException()
                    val updated = updateResult.customer
                    // Only a receipt detail for the same customer id is compared, and a null
                    // receipt skips the sheet refresh entirely.
                    val activeReceipt = emptyBoxCustomerDetail
                        ?.takeIf { receiptDetail ->
                            receiptDetail.summary.id == updated.summary.id
                        }
                        ?.toPrepaymentConfiguration()
                    val freshConfiguration = updated.toPrepaymentConfiguration()
                    // Refresh open sheets only when the payment setup differs by nothing but a newer profile version.
                    if (
                        activeReceipt != null &&
                        activeReceipt.profileVersion <= freshConfiguration.profileVersion &&
                        activeReceipt.copy(
                            profileVersion = freshConfiguration.profileVersion
                        ) == freshConfiguration
                    ) {
                        // For example, a receipt at profileVersion 3 and a saved customer at 4
                        // with identical payment fields match after the copy, so the detail and
                        // any visible sheet take version 4, while any other changed field leaves
                        // them untouched.
                        emptyBoxCustomerDetail = updated
                        if (emptyBoxReleaseSheet.isShowing) {
                            emptyBoxReleaseSheet.updatePaymentConfiguration(
                                freshConfiguration
                            )
                        }
                        if (purchaseReceiptSheet.isShowing) {
                            purchaseReceiptSheet.updatePaymentConfiguration(
                                freshConfiguration
                            )
                        }
                    }
                    // The pending list is patched only when the saved customer has both
                    // coordinates.
                    updated.latitude?.let { latitude ->
                        updated.longitude?.let { longitude ->
                            purchaseListSection.applyPendingCustomerLocation(
                                customerId = updated.summary.id,
                                latitude = latitude,
                                longitude = longitude,
                            )
                        }
                    }
                    // A save held for review still counts as saved, so the tip is shown before the
                    // profile callback runs.
                    if (updated.changePendingReview) {
                        onFlashMessage(
                            R.string.customer_change_pending_review,
                            MessageType.TIP,
                        )
                    }
                    onCustomerProfileUpdated(updated.summary)
                }
                is CustomerLocationUpdateResult.ApiFailure -> {
                    // API and general failures both become IllegalStateException carrying the
                    // localized text chosen by error and stage, so callers of this lambda only see
                    // thrown errors.
                    throw IllegalStateException(
                        context.getString(
                            customerLocationFailureMessage(
                                updateResult.error,
                                updateResult.stage,
                                "PURCHASE",
                            ),
                        ),
                    )
                }
                is CustomerLocationUpdateResult.Failure -> {
                    throw IllegalStateException(
                        context.getString(
                            customerLocationFailureMessage(
                                updateResult.error,
                                updateResult.stage,
                                "PURCHASE",
                            ),
                        ),
                    )
                }
                else -> throw IllegalStateException("暂未取得可用定位，请稍后重试。")
            }
        },
    )
}

/**
 * Stored coordinates open navigation at once; otherwise the detail is loaded first through the
 * controller.
 */
internal fun PurchasePageView.openCustomerNavigation(customer: PurchasePendingCustomer) {
    if (customer.latitude != null && customer.longitude != null) {
        navigationController.open(
            name = customer.customerName,
            latitude = customer.latitude,
            longitude = customer.longitude,
        )
        return
    }
    navigationController.loadCustomer {
        loadPurchaseCustomerDetail(customer.customerId)
    }
}

internal fun PurchasePageView.confirmCustomerLocationUpdate(customer: PurchasePendingCustomer) {
    // Returns without action while another location job runs, while the action dialog is open or
    // while the page is hidden.
    if (customerLocationJob != null || actionDialog.isShowing || !isShown) return
    val generation = customerLocationGeneration
    // Starting lazily and calling start only after the assignment ensures the finally block that
    // clears customerLocationJob runs after the job is stored, not before.
    customerLocationJob = scope.launch(start = CoroutineStart.LAZY) {
        try {
            // The confirm flow hands its request key to onReady, which starts the saving step with
            // that key as taskKey.
            customerLocationUpdater.confirmLocation(
                context = context,
                dialog = actionDialog,
                customerType = "PURCHASE",
                customerName = customer.customerName,
                isCurrent = { isShown && generation == customerLocationGeneration },
                onConfirm = { customerLocationRequestKey ->
                    updateCustomerLocationToCurrent(customer, customerLocationRequestKey)
                },
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it propagates and is never shown as a failure
            // message.
            throw error
        } catch (error: Exception) {
            // A warning appears only if the page is still visible, the generation is unchanged and
            // handleTerminalApiFailure did not consume an ApiException.
            if (isShown && generation == customerLocationGeneration &&
                !(error is ApiException && handleTerminalApiFailure(error))
            ) {
                onFlashMessage(
                    customerLocationTaskMessage(
                        error,
                        "PURCHASE",
                        R.string.customer_location_task_check_failed,
                    ),
                    MessageType.WARNING,
                )
            }
        } finally {
            // Clearing the slot on every exit, cancellation included, lets the next request start.
            customerLocationJob = null
        }
    }
    customerLocationJob?.start()
}

internal fun PurchasePageView.updateCustomerLocationToCurrent(
    customer: PurchasePendingCustomer,
    taskKey: String,
) {
    // Same single-slot rule as the confirm flow, but the action dialog is not checked here.
    if (customerLocationJob != null || !isShown) return
    val generation = customerLocationGeneration
    customerLocationJob = scope.launch(start = CoroutineStart.LAZY) {
        try {
            // The updater receives this check so it can drop its result once the page is hidden or
            // the generation changes.
            val isCurrent = { isShown && generation == customerLocationGeneration }
            when (
                val result = customerLocationUpdater.update(
                    customerId = customer.customerId,
                    customerType = "PURCHASE",
                    expectedTaskKey = taskKey,
                    isCurrent = isCurrent,
                )
            ) {
                is CustomerLocationUpdateResult.Saved -> {
                    // As in the review context, the list is patched only when both coordinates
                    // came back.
                    result.customer.latitude?.let { latitude ->
                        result.customer.longitude?.let { longitude ->
                            purchaseListSection.applyPendingCustomerLocation(
                                customer.customerId,
                                latitude,
                                longitude,
                            )
                        }
                    }
                    onCustomerProfileUpdated(result.customer.summary)
                    // The tip says the change awaits review when changePendingReview is set,
                    // otherwise that the location was updated.
                    onFlashMessage(
                        if (result.customer.changePendingReview) {
                            R.string.customer_change_pending_review
                        } else {
                            R.string.delivery_customer_detail_location_updated
                        },
                        MessageType.TIP,
                    )
                }

                // Permission and location-service outcomes each map to a fixed warning and log
                // nothing.
                CustomerLocationUpdateResult.PermissionRequested -> {
                    onFlashMessage(
                        R.string.delivery_customer_detail_location_permission_required,
                        MessageType.WARNING,
                    )
                }

                CustomerLocationUpdateResult.ServiceDisabled -> {
                    onFlashMessage(
                        R.string.delivery_customer_detail_location_service_disabled,
                        MessageType.WARNING,
                    )
                }

                CustomerLocationUpdateResult.LocationUnavailable -> {
                    onFlashMessage(
                        R.string.delivery_customer_detail_location_update_failed,
                        MessageType.WARNING,
                    )
                }

                is CustomerLocationUpdateResult.ApiFailure -> {
                    // The error code is logged before handling, so terminal failures that show no
                    // message still leave a log entry.
                    val error = result.error
                    Log.e("PurchasePage", "Unable to save purchase customer location: ${error.code}", error)
                    if (!handleTerminalApiFailure(error)) {
                        // A version conflict gets its own message; every other non-terminal code
                        // takes the text built from error and stage.
                        val message = if (error.code == "CUSTOMER_VERSION_CONFLICT") {
                            R.string.customer_version_conflict
                        } else {
                            customerLocationFailureMessage(error, result.stage, "PURCHASE")
                        }
                        onFlashMessage(message, MessageType.WARNING)
                    }
                }

                is CustomerLocationUpdateResult.Failure -> {
                    // General failures are logged and always shown, since no terminal handling
                    // applies to them.
                    Log.e("PurchasePage", "Unable to update purchase customer location", result.error)
                    onFlashMessage(
                        customerLocationFailureMessage(result.error, result.stage, "PURCHASE"),
                        MessageType.WARNING,
                    )
                }
            }
        } finally {
            customerLocationJob = null
        }
    }
    customerLocationJob?.start()
}
