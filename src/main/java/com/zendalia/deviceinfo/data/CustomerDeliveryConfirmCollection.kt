/*
 * Confirms payment collection for a delivery, sending ledger records and settlements to different
 * endpoints, and checks that the server's reply matches the request before returning it.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCollectionConfirmationRequest
import com.zendalia.deviceinfo.data.network.DeliveryCollectionPayload
import com.zendalia.deviceinfo.data.network.DeliveryCombinedPayment

internal suspend fun CustomerDeliveryRepository.confirmCollection(key: String,
        version: Long,
        method: String,
        parts: List<DeliveryCombinedPayment>,
        paymentMethodKey: String,
        requestId: String): DeliveryCollectionPayload {
        val isLedger = method == "LEDGER"
        val request = DeliveryCollectionConfirmationRequest(requestId, version, if (isLedger) "" else method, "DELIVERY", parts, paymentMethodKey)
        // Throws IllegalArgumentException unless the reply echoes the key and payment method key,
        // has the matching method type and status LEDGER or SETTLED, and carries a version above
        // the one sent.
        return (if (isLedger) api.recordDeliveryCollectionLedger(key, request) else api.confirmDeliveryCollection(key, request)).also { response ->
            require(response.collectionKey == key&& response.status == (if (isLedger) "LEDGER" else "SETTLED")&& response.methodType == (if (isLedger) "" else method)&& response.version > version&& response.paymentMethodKey == paymentMethodKey)
        }
    }
