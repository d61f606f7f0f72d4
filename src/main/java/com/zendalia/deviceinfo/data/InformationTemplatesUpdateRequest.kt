/*
 * Carries a store's replacement template texts along with a version number.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

/**
 * Every field is required here, unlike the defaulted template class.
 */
@Serializable
data class InformationTemplatesUpdateRequest(
    val storeId: String,
    val version: Long,
    val pendingCollection: String,
    val customerLedger: String
)
