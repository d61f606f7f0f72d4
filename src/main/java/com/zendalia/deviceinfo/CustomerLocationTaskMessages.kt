/*
 * Maps a location-update error to a string resource. Server task codes always win. Otherwise
 * customerLocationFailureMessage picks a fallback by error code and stage, so the same error can
 * read differently depending on where it happened.
 */
package com.zendalia.deviceinfo

import androidx.annotation.StringRes

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException

@StringRes
fun customerLocationTaskMessage(
    error: Throwable,
    customerType: String,
    @StringRes fallback: Int = R.string.customer_location_task_check_failed
): Int =
    when ((error as? ApiException)?.code) {
        "CUSTOMER_LOCATION_TASK_REQUIRED" -> if (customerType == "PURCHASE") {
            // Only the exact type PURCHASE gets purchase wording; any other value gets the
            // delivery one.
            R.string.customer_location_purchase_task_required
        } else {
            R.string.customer_location_delivery_task_required
        }
        "CUSTOMER_LOCATION_TASK_CHANGED" -> R.string.customer_location_task_changed
        else -> fallback
    }

@StringRes
fun customerLocationFailureMessage(
    error: Throwable,
    stage: CustomerLocationStage,
    customerType: String
): Int {
    val code = (error as? ApiException)?.code
    // A task code still overrides this fallback, e.g. CUSTOMER_LOCATION_TASK_CHANGED at SAVE
    // yields task_changed.
    return customerLocationTaskMessage(error, customerType, when {
        // Tested before stage, so these codes give save_unconfirmed at any stage.
        code in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN") -> {
            R.string.customer_location_save_unconfirmed
        }
        stage == CustomerLocationStage.CHECK_TASK -> R.string.customer_location_task_check_failed
        stage == CustomerLocationStage.CAPTURE -> R.string.delivery_customer_detail_location_update_failed
        stage == CustomerLocationStage.PREPARE_SAVE ->
            if (error is ApiNetworkException || code == "ONLINE_NETWORK_REQUIRED") {
                R.string.customer_location_prepare_network_failed
            } else {
                R.string.customer_location_prepare_failed
            }
        // Reached only at SAVE, since earlier stages return above.
        code == "CLIENT_REQUEST_NOT_APPLIED" -> R.string.customer_location_save_not_applied
        code == "ONLINE_NETWORK_REQUIRED" -> R.string.customer_location_prepare_network_failed
        else -> R.string.customer_location_save_unconfirmed
    })
}
