/*
 * Describes one saved shipment: boxes delivered and empty boxes returned, money values as
 * BigDecimal, payment method and status, the balance version after the shipment, and its linked
 * inventory record.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class StoreShipmentRecordData(
    val id: Long,
    val customerId: String,
    val customerMode: String,
    val deliveredBoxes: Long,
    val returnedEmptyBoxes: Long,
    val deliveryUnitPrice: BigDecimal,
    val automaticReceivableAmount: BigDecimal,
    val receivableAmount: BigDecimal,
    val paymentMethodKey: String,
    val paymentStatus: String,
    val balanceVersionAfter: Long,
    val inventory: StoreInventoryRecordData
)
