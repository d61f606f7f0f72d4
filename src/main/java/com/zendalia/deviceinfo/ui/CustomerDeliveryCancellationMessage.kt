/*
 * Picks the message shown when cancelling a customer's delivery task fails: a task that changed
 * or is no longer pending cannot be cancelled from the row the user saw, and anything else is a
 * failure to retry.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.ApiException

@StringRes
internal fun customerDeliveryCancellationMessage(error: Exception): Int =
    when ((error as? ApiException)?.code) {
        "CUSTOMER_DELIVERY_TASK_VERSION_CONFLICT",
        "CUSTOMER_DELIVERY_TASK_NOT_PENDING" -> R.string.customer_delivery_task_cancel_not_allowed
        else -> R.string.customer_delivery_worklist_failed
    }
