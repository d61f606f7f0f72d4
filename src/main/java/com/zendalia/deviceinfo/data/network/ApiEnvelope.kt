/*
 * The success reply of every API call: {"data": …}.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(
    val data: T
)
