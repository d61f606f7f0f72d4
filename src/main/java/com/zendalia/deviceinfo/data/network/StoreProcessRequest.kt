/*
 * Serializable body holding one required clientRequestId string, visible only within this module.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreProcessRequest(
    val clientRequestId: String
)
