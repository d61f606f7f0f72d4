/*
 * Serializable close data: a required closing remark, plus running task keys and a check version
 * that default to empty when omitted.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreBusinessCloseRequest(
    val closingRemark: String,
    val confirmedRunningTaskKeys: List<String> = emptyList(),
    val checkVersion: String = "",
)
