/*
 * Loads purchase home pages for one store and user, and fetches receipt details only after
 * checking both the request and the response.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard

class PurchaseHomePageRepository(
    private val api: EggApiClient,
    private val storeId: String,
    private val userId: String,
) {
    suspend fun load(tab: String, cursor: String = ""): PurchaseHomePageData =
        mapPurchaseHomePage(api.purchaseHomePage(tab, cursor), storeId, userId, tab, cursor)

    suspend fun receiptDetail(card: PurchaseReceiptCard): StorePurchaseReceipt {
        requirePurchaseUUID(card.taskKey)
        // toLong throws NumberFormatException on a non-numeric id, and require rejects zero or
        // negative ids before any network call.
        require(card.id.toLong() > 0)
        val response = api.purchaseReceiptDetail(card.taskKey, card.id)
        // The returned record must repeat both the requested id and taskKey. Otherwise
        // IllegalArgumentException is thrown and nothing is converted.
        require(response.record.id == card.id && response.record.taskKey == card.taskKey)
        return response.toStorePurchaseReceipt()
    }
}
