/*
 * Serializable receipt entry holding a method's key, type, name and amount, all as text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryEmployeeReceiptPayload(
    val methodKey: String,
    val methodType: String,
    val methodName: String,
    val amount: String
)
