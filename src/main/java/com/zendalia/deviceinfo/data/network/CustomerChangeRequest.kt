/*
 * Serializable batch of customer change commands carried under a single clientRequestId string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerChangeRequest(
    val clientRequestId: String,
    val commands: List<CustomerChangeCommand>
)
