/*
 * Submits a purchase receipt and checks that the returned record matches what was sent before
 * converting it. A null correctionReceiptKey means a first submission with a typed request.
 * Otherwise it is a resubmission, sent as a JSON object carrying an expected payment version.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchaseReceiptRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 采购入库提交真源：统一提交和纠错重提的后端边界校验。 */
internal suspend fun CustomerRepository.createPurchaseReceiptFlow(
    input: PurchaseReceiptInput
): StorePurchaseReceipt {
        // A first submission validates the task key and the empty-box release id before sending.
        val result = if (input.correctionReceiptKey == null) {
            api.createPurchaseReceipt(
                taskKey = requireStoreTaskKey(input.taskKey),
                emptyBoxReleaseId = requirePortableId(input.emptyBoxReleaseId),
                request = input.toRequest()
            )
        } else {
            // The same request is serialized to a mutable JSON map so that a field the typed
            // request lacks can be added. The cast assumes the serializer yields an object.
            val requestJson = (Json.encodeToJsonElement(
                PurchaseReceiptRequest.serializer(),
                input.toRequest()
            ) as JsonObject).toMutableMap()
            // requireNotNull throws before the resubmit call when a correction has no expected
            // payment version.
            requestJson["expectedPaymentVersion"] = JsonPrimitive(requireNotNull(input.expectedPaymentVersion))
            api.resubmitPurchaseReceipt(
                input.taskKey,
                input.correctionReceiptKey,
                JsonObject(requestJson)
            )
        }
        // In both branches, the record must carry the empty-box release id that was sent.
        require(result.record.emptyBoxReleaseId == input.emptyBoxReleaseId)
        // A correction must return the receipt being corrected, and that receipt must no longer be
        // marked as returned for modification.
        require(
            input.correctionReceiptKey == null ||
                (result.record.receiptKey == input.correctionReceiptKey && !result.record.returnedForModification)
        )
        // The task key must always match, but the client request id is compared only on a first
        // submission.
        require(
            result.record.taskKey == input.taskKey &&
                (input.correctionReceiptKey != null || result.record.clientRequestId == input.clientRequestId)
        )
        return result.record.toStorePurchaseReceipt("")
}
