/*
 * Loads purchase home pages for one store and user, and fetches receipt details only after
 * checking both the request and the response.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PurchaseCompletedPage
import com.zendalia.deviceinfo.data.network.PurchaseHomePagePayload
import com.zendalia.deviceinfo.data.network.PurchasePaymentCard
import com.zendalia.deviceinfo.data.network.PurchasePendingCard
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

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

/*
 * Validates a purchase home-page payload against the store, user, tab and cursor it was requested
 * with, then decodes the tab-specific JSON content into a PurchaseHomePageData.
 * mapPurchaseHomePage checks the header and the shared fields, then picks a card list by tab. It
 * then hands the result to validatePurchaseCardPage, which checks every card and the paging
 * fields. Every rule is enforced by throwing, so a caller gets either a fully checked page or an
 * exception.
 */
fun mapPurchaseHomePage(
    payload: PurchaseHomePagePayload,
    storeId: String,
    userId: String,
    tab: String,
    cursor: String,
): PurchaseHomePageData {
    require(payload.storeId == storeId && payload.userId == userId && payload.tab == tab)
    // These parses are run only so that a malformed date or timestamp throws; their results are
    // discarded.
    LocalDate.parse(payload.businessDate)
    Instant.parse(payload.snapshotAt)
    // The header is only sent with the first page.
    require(cursor.isEmpty() == (payload.header != null))
    payload.header?.let { header ->
        require(header.completedTaskCount >= 0)
        header.currentTask?.let { task ->
            requirePurchaseUUID(task.taskKey)
            require(
                task.taskType == "PURCHASE" &&
                    task.status in setOf("PENDING", "IN_PROGRESS", "PENDING_REVIEW") &&
                    task.version > 0 &&
                    task.carriedGoodsBoxes >= 0 &&
                    task.carriedEmptyBoxes >= 0
            )
            require(BigDecimal(task.carriedCashAmount) >= BigDecimal.ZERO)
        }
    }
    // Unknown keys are ignored, so extra fields in the cards do not break decoding.
    val json = Json { ignoreUnknownKeys = true }
    val result = PurchaseHomePageData(payload.businessDate, tab, payload.header, payload.nextCursor)
    return when (tab) {
        "PENDING_PURCHASE", "PENDING_RECEIPT" -> result.copy(
            pending = json.decodeFromJsonElement(ListSerializer(PurchasePendingCard.serializer()), payload.content)
        )
        "PENDING_PAYMENT" -> result.copy(
            payments = json.decodeFromJsonElement(ListSerializer(PurchasePaymentCard.serializer()), payload.content)
        )
        "COMPLETED" -> {
            // All three sections must be present as keys. A page missing one is rejected here,
            // whatever defaults those fields might have when decoded.
            require(
                payload.content.jsonObject.keys.containsAll(
                    setOf("receipts", "cancellations", "balances")
                )
            )
            val page = json.decodeFromJsonElement(PurchaseCompletedPage.serializer(), payload.content)
            result.copy(
                receipts = page.receipts,
                cancellations = page.cancellations,
                balances = page.balances,
            )
        }
        else -> error("不支持的进货标签")
    }.let { validatePurchaseCardPage(it, cursor) }
}

fun validatePurchaseCardPage(result: PurchaseHomePageData, cursor: String): PurchaseHomePageData {
    result.pending.forEach {
        // toLong throws on non-numeric IDs, and the bare BigDecimal call only checks that
        // amountBalance parses as a number.
        require(it.customerId.toLong() > 0 && it.taskVersion > 0 && it.estimatedBoxes >= 0); requirePurchaseUUID(it.taskKey); BigDecimal(it.amountBalance)
        // Receipt cards must carry a positive release ID, released empty boxes and a prepayment.
        // Purchase cards must leave all three empty or null.
        if (result.tab == "PENDING_RECEIPT") {
            require(
                it.releaseId.toLong() > 0 &&
                    requireNotNull(it.releasedEmptyBoxes) > 0 &&
                    BigDecimal(requireNotNull(it.prepaymentAmount)) >= BigDecimal.ZERO &&
                    it.prepaymentStatus in setOf("NONE", "PROCESSING", "CASH_PENDING", "SUCCEEDED", "FAILED")
            )
        } else {
            require(it.releaseId.isEmpty() && it.releasedEmptyBoxes == null && it.prepaymentAmount == null)
        }
    }
    result.payments.forEach {
        // The payment's id format follows its reason: a RECEIPT payment has a UUID id, while a
        // PREPAYMENT payment has a positive numeric id.
        requirePurchaseUUID(it.taskKey); require(it.taskVersion > 0 && it.paymentVersion > 0 && it.customerId.toLong() > 0); require(it.paymentMethod in setOf("CASH", "WECHAT", "ALIPAY", "OTHER") && BigDecimal(it.paymentAmount) > BigDecimal.ZERO); require(it.paymentReason in setOf("PREPAYMENT", "RECEIPT")); if (it.paymentReason == "RECEIPT") requirePurchaseUUID(it.id) else require(it.id.toLong() > 0)
    }
    result.receipts.forEach { require(it.id.toLong() > 0); requirePurchaseUUID(it.taskKey); require(it.receivedBoxes > 0 && it.releasedEmptyBoxes > 0 && BigDecimal(it.totalPaymentAmount) >= BigDecimal.ZERO && it.paymentStatus in setOf("NONE", "PENDING", "SETTLED", "LEDGER")); BigDecimal(it.amountDifference) }
    result.cancellations.forEach { require(it.id.toLong() > 0 && it.source in setOf("PENDING_PURCHASE", "PENDING_RECEIPT")); BigDecimal(it.prepaymentAmount); BigDecimal(it.amountLedgerDelta); Instant.parse(it.createdAt) }
    result.balances.forEach { require(it.id.toLong() > 0 && it.type in setOf("INCOME", "EXPENSE") && BigDecimal(it.amount) > BigDecimal.ZERO); Instant.parse(it.createdAt) }
    // The page's keys may number at most 50 and must not repeat.
    require(result.keys.size <= 50 && result.keys.distinct().size == result.keys.size)
    // An empty nextCursor ends paging. Otherwise it must be at most 2048 characters, differ from
    // the cursor just used so paging advances, and come with a non-empty page.
    require(result.nextCursor.isEmpty() || (result.nextCursor.length <= 2_048 && result.nextCursor != cursor && result.keys.isNotEmpty()))
    return result
}

private fun requirePurchaseUUID(value: String) {
    // The round trip accepts only the canonical lowercase 36-character form. UUID.toString
    // lowercases and pads, so an uppercase or shortened UUID string parses but fails the
    // comparison.
    require(UUID.fromString(value).toString() == value)
}
