/*
 * Serializable record holding a store's information values as a string-keyed map, with a receipt
 * context that defaults to null when absent.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

@Serializable
data class InformationValuesResponse(
    val id: String,
    val storeId: String,
    val informationValues: Map<String, String>,
    val informationContext: InformationReceiptContext? = null,
)
