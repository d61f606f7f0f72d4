/*
 * Saves a customer's edited profile through the repository, then pushes the updated summary to the
 * coordinator, redraws the detail view and shows a result message. Failures are sorted in order:
 * cancellation is rethrown, terminal API failures go to the coordinator, order conflicts go to the
 * page, and version conflicts compare the server's latest copy with the merged draft. Any other
 * error reports a partial save or a plain failure, depending on the shared progress. The finally
 * block always clears the running flag and sets profile editing from that progress.
 */
package com.zendalia.deviceinfo

import android.util.Log
import com.zendalia.deviceinfo.data.CustomerImagePreparationException
import com.zendalia.deviceinfo.data.CustomerSaveProgress
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerProfileDraft
import com.zendalia.deviceinfo.data.matchesConfirmedProfile
import com.zendalia.deviceinfo.data.mergeProfileDraft
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PendingDeliveryCustomerDetailPageView
import java.util.concurrent.CancellationException

internal suspend fun performCustomerDetailProfileSave(
    coordinator: CustomerDeliveryWorklistCoordinator,
    content: PendingDeliveryCustomerDetailPageView,
    originalCustomer: StoreCustomerDetail,
    requestedProfile: StoreCustomerProfileDraft,
    progress: CustomerSaveProgress,
    original: StoreCustomerDetail,
) {
    try {
        val updated = coordinator.customerRepository.saveProfile(
            originalCustomer,
            requestedProfile,
            progress,
        )
        coordinator.onCustomerProfileUpdated(updated.summary)
        coordinator.showCustomerDetailView(updated)
        // Only delivery customers affect the worklist, so other types skip reconciliation.
        if (updated.summary.customerType == "DELIVERY") {
            coordinator.reconcileWorklistAfterCustomerProfileChange()
        }
        coordinator.showMessage(
            if (updated.changePendingReview) {
                R.string.customer_change_pending_review
            } else {
                R.string.customer_edit_saved
            },
            MessageType.TIP,
        )
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: ApiException) {
        Log.e("DeliveryWorklist", "Unable to save delivery customer profile: ${cause.code}", cause)
        // A true result means the coordinator has dealt with the failure, so no further message is
        // shown.
        if (coordinator.handleTerminalApiFailure(cause)) return

        if (cause.code == "CUSTOMER_ORDER_CONFLICT") {
            content.handleDeliveryOrderConflict()
            coordinator.showMessage(
                R.string.customer_delivery_order_conflict,
                MessageType.ERROR,
            )
            return
        }

        if (cause.code == "CUSTOMER_VERSION_CONFLICT") {
            val id = original.summary.id
            // A failed fetch yields null, which skips the match check and leaves the reload to
            // work without a server copy.
            val latest = try {
                coordinator.customerRepository.customer(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The expected state is the original customer with the draft applied, checked against
            // the latest copy for the fields that progress marks as confirmed.
            val expectedLatest = mergeProfileDraft(originalCustomer, requestedProfile)
            if (latest != null && expectedLatest.matchesConfirmedProfile(latest, progress)) {
                // The latest server copy already holds the confirmed profile fields.
                progress.profileSaved = true
                coordinator.showMessage(R.string.customer_detail_partial_save, MessageType.ERROR)
                return
            }
            // Reached when the fetch failed or the server copy differs from the expected state.
            coordinator.reloadCustomerDetailAfterConflict(id, latest)
            return
        }

        // With confirmed changes, e.g. one part saved before the error, the message says the save
        // was partial rather than failed.
        coordinator.showMessage(
            if (progress.hasConfirmedChanges) {
                R.string.customer_detail_partial_save
            } else {
                R.string.customer_save_failed
            },
            MessageType.ERROR,
        )
    } catch (cause: Exception) {
        Log.e("DeliveryWorklist", "Unable to save delivery customer profile", cause)
        // Image preparation errors get their own message in place of the partial/failed choice.
        if (cause is CustomerImagePreparationException) {
            coordinator.showMessage(
                R.string.customer_detail_image_prepare_failed,
                MessageType.ERROR,
            )
            return
        }
        coordinator.showMessage(
            if (progress.hasConfirmedChanges) {
                R.string.customer_detail_partial_save
            } else {
                R.string.customer_save_failed
            },
            MessageType.ERROR,
        )
    } finally {
        // Runs on every path, including early returns and rethrown cancellation.
        coordinator.operationRunning = false
        // Once any change is confirmed, profile editing stays disabled; with none, it is
        // re-enabled for another try.
        content.setProfileEditingEnabled(!progress.hasConfirmedChanges)
    }
}
