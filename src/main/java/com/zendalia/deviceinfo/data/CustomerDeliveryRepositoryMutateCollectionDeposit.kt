/*
 * Adds to or deducts from a collection's deposit on the server, and returns the reply only after
 * checking that it matches the card that was sent.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCollectionDepositRequest
import com.zendalia.deviceinfo.data.network.DeliveryCollectionPayload
import com.zendalia.deviceinfo.ui.DeliveryCollectionCard
import java.math.BigDecimal

internal suspend fun CustomerDeliveryRepository.mutateCollectionDeposit(
    requestId: String,
    card: DeliveryCollectionCard,
    deduct: Boolean,
    amount: BigDecimal,
    balanceVersion: Long?
): DeliveryCollectionPayload {
    val payload = api.mutateDeliveryCollectionDeposit(
        card.collectionKey,
        deduct,
        DeliveryCollectionDepositRequest(
            clientRequestId = requestId,
            expectedVersion = card.version,
            amount = amount.toPlainString(),
            expectedBalanceVersion = balanceVersion
        )
    )
    // The reply must keep the card's collection, task and customer, and carry a higher version. It
    // must either stay PENDING with a positive amount or, only on a deduction, be CLOSED with an
    // amount of exactly zero; otherwise IllegalArgumentException is thrown.
    require(
        payload.collectionKey == card.collectionKey &&
            payload.taskKey == card.taskKey &&
            payload.customerId == card.customerId &&
            payload.version > card.version &&
            (payload.status == "PENDING" && payload.amount.toBigDecimal() > BigDecimal.ZERO ||
                deduct && payload.status == "CLOSED" && payload.amount.toBigDecimal().signum() == 0)
    )
    return payload
}
