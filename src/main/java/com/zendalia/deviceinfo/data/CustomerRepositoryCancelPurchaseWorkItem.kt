/*
 * Checks a purchase-cancellation work item against its source kind, sends it to the API, checks
 * the record that comes back and converts it to the store model. All checks run before the network
 * call, so bad input never reaches the server.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchaseCancellationRequest

internal suspend fun CustomerRepository.runCancelPurchaseWorkItem(
    runtimeTaskVersion: Long,
    source: StorePurchaseCancellationSource,
    customerPurchaseTaskKey: String?,
    customerTaskVersion: Long?,
    emptyBoxReleaseId: String?,
    runtimeTaskKey: String,
    clientRequestId: String,
    returnedEmptyBoxes: Int?,
    refundedPrepaymentAmount: String?,
    emptyBoxHandling: String?,
    amountHandling: String?,
    remark: String?,
): StorePurchaseCancellation {
    require(runtimeTaskVersion > 0)
    // A pending purchase needs a purchase task key and a positive task version, and no release id.
    // A pending receipt needs only the release id.
    when (source) {
        StorePurchaseCancellationSource.PENDING_PURCHASE -> {
            requireStoreTaskKey(requireNotNull(customerPurchaseTaskKey))
            val taskVersion = requireNotNull(customerTaskVersion)
            require(taskVersion > 0)
            require(emptyBoxReleaseId == null)
        }
        StorePurchaseCancellationSource.PENDING_RECEIPT -> {
            requirePortableId(requireNotNull(emptyBoxReleaseId))
            require(customerPurchaseTaskKey == null && customerTaskVersion == null)
        }
    }
    // The enum constant's name is sent as sourceType, so renaming a constant changes the request.
    val response = api.cancelPurchaseWorkItem(
        taskKey = requireStoreTaskKey(runtimeTaskKey),
        request = PurchaseCancellationRequest(
            clientRequestId = requireStoreTaskKey(clientRequestId),
            expectedVersion = runtimeTaskVersion,
            sourceType = source.name,
            customerPurchaseTaskKey = customerPurchaseTaskKey,
            expectedCustomerTaskVersion = customerTaskVersion,
            emptyBoxReleaseId = emptyBoxReleaseId,
            returnedEmptyBoxes = returnedEmptyBoxes,
            refundedPrepaymentAmount = refundedPrepaymentAmount,
            emptyBoxHandling = emptyBoxHandling,
            amountHandling = amountHandling,
            remark = remark.orEmpty(),
        ),
    )
    // A response for another task or another source throws instead of being returned.
    require(
        response.record.taskKey == runtimeTaskKey &&
            response.record.sourceType == source.name,
    )
    return response.record.toStorePurchaseCancellation()
}
