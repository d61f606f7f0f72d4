/*
 * Loads task detail pages and purchase receipt details from the API, checking inputs before each
 * call, and adds a review summary to the page header when one exists.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard

class TaskDetailPageRepository(
    private val api: EggApiClient,
    private val storeId: String,
    private val userId: String,
    private val history: Boolean = false,
) {
    val deliveryReviews = CustomerDeliveryRepository(api, storeId)

    suspend fun load(taskKey: String, tab: String = "INITIAL", cursor: String = ""): TaskDetailPageData {
        taskKey.requireRealtimeUUID()
        val page = api.taskDetailPage(taskKey, tab, cursor, history).mapTaskDetailPage(storeId, userId, taskKey, tab, cursor)
        val header = page.header ?: return page
        // A missing header or a missing summary returns the mapped page unchanged.
        val summary = taskReviewSummary(api, header.task, storeId, history) ?: return page
        return page.copy(header = header.copy(summary = summary))
    }

    suspend fun receiptDetail(card: PurchaseReceiptCard): StorePurchaseReceipt {
        card.taskKey.requireRealtimeUUID()
        // card.id must parse to a positive Long; toLong throws on non-numeric text.
        require(card.id.toLong() > 0)
        val payload = api.purchaseReceiptDetail(card.taskKey, card.id)
        // Rejects a payload whose record does not match the requested task and id.
        require(payload.record.taskKey == card.taskKey && payload.record.id == card.id)
        return payload.toStorePurchaseReceipt()
    }
}
