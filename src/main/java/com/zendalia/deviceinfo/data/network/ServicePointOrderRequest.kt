/*
 * Serializable order body carrying a package code, a request id, and the expected store and
 * account ids.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ServicePointOrderRequest(
    val clientRequestId: String,
    val packageCode: String,
    val expectedStoreId: String,
    val expectedAccountId: String
)
