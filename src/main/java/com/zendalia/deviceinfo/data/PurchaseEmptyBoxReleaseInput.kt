/*
 * Request data for releasing empty boxes to a customer: the prepayment amount is a string, while
 * payer, option, profile version, store transfer, store default and location stay null unless set.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation

data class PurchaseEmptyBoxReleaseInput(
    val clientRequestId: String,
    val customerId: String,
    val emptyBoxes: Int,
    val prepaymentAmount: String,
    val prepaymentMethod: String?,
    val prepaymentPayer: String? = null,
    val prepaymentOptionId: String? = null,
    val expectedPaymentProfileVersion: Long? = null,
    val storeTransfer: Boolean? = null,
    val storePaymentDefault: String? = null,
    val releaseLocation: DeliveryCompletionLocation? = null,
)
