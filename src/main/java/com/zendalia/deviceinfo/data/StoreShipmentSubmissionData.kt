/*
 * Holds the values of one store shipment submission, with money kept as BigDecimal and box counts
 * as Long.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class StoreShipmentSubmissionData(
    val clientRequestId: String,
    val customerId: String?,
    val newCustomer: StoreShipmentNewCustomerData?,
    val deliveredBoxes: Long,
    val returnedEmptyBoxes: Long,
    val expectedDeliveryUnitPrice: BigDecimal,
    val paymentMethodKey: String,
    val receivableAmount: BigDecimal
)
