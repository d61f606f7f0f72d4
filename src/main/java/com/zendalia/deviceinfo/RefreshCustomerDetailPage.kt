/*
 * Reloads one customer for the open detail page and redraws the page only if the read is still
 * current. A ticket is compared with detailReadGeneration so that stale results, errors and job
 * clearing from superseded reads are discarded.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PendingDeliveryCustomerDetailPageView

import java.util.concurrent.CancellationException

internal suspend fun CustomerDeliveryWorklistCoordinator.refreshCustomerDetailPage(
    customer: StoreCustomerDetail,
    content: PendingDeliveryCustomerDetailPageView,
    ticket: Int,
    summaryVersion: Int?,
) { try {
    val fresh = customerRepository.customer(
        customer.summary.id,
        !content.isHistoryVisible && customerHistory?.totalCount == null,
    )
    // Only the latest read may redraw the page while it is still open.
    if (ticket == detailReadGeneration && detailPageOpen && content.isShown) {
        showCustomerDetailView(
            fresh,
            content.isHistoryVisible,
            summaryVersion,
        )
    }
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (exception: Exception) {
    if (ticket == detailReadGeneration && content.isShown) {
        showMessage(R.string.delivery_customer_detail_load_failed, MessageType.WARNING)
    }
} finally {
    // Only the current read clears detailLoadJob, so a newer job is not dropped.
    if (ticket == detailReadGeneration) detailLoadJob = null
}
}
