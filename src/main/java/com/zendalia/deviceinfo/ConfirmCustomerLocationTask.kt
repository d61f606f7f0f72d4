/*
 * Runs the customer location confirmation through customerLocationUpdater with a check that the
 * origin view is still shown and the generation is still current. Failures surface as a warning
 * only when that same check holds.
 */
package com.zendalia.deviceinfo

import android.widget.FrameLayout

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.MessageType

import java.util.concurrent.CancellationException

internal suspend fun CustomerDeliveryWorklistCoordinator.confirmCustomerLocationTask(
    customerType: String,
    customerName: String,
    onConfirm: (String) -> Unit,
    origin: FrameLayout,
    generation: Int,
) {
  try {
    customerLocationUpdater.confirmLocation(
        context,
        confirmationDialog,
        customerType,
        customerName,
        { origin.isShown && generation == detailReadGeneration },
        onConfirm,
    )
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (exception: Exception) {
    // An ApiException that handleTerminalApiFailure reports as handled gets no warning; other
    // errors get one while the view is still current.
    if (origin.isShown && generation == detailReadGeneration &&
        (exception !is ApiException || !handleTerminalApiFailure(exception))
    ) {
        showMessage(
            customerLocationTaskMessage(exception, customerType, R.string.customer_location_task_check_failed),
            MessageType.WARNING,
        )
    }
} finally {
    customerLocationJob = null
}
}
