/*
 * Serializable customer totals for a store: debt and empty boxes, both kept as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCurrentCustomerStatisticsPayload(
    val totalDebt: String,
    val emptyBoxes: String
)
