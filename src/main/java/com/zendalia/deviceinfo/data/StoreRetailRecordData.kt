/*
 * Records one retail sale: its weight, unit price, automatic and final receivable amounts, payment
 * method, opened boxes and box weight, tied to an inventory record.
 */
package com.zendalia.deviceinfo.data

/**
 * Weights, prices and amounts are kept as strings, so arithmetic on them needs parsing first. Only
 * id and openedBoxes are numbers.
 */
data class StoreRetailRecordData(
    val id: Long,
    val quantityKg: String,
    val retailUnitPrice: String,
    val automaticReceivableAmount: String,
    val receivableAmount: String,
    val paymentMethodKey: String,
    val paymentMethodType: String,
    val paymentMethodName: String,
    val openedBoxes: Long,
    val boxWeightKg: String,
    val inventory: StoreInventoryRecordData,
)
