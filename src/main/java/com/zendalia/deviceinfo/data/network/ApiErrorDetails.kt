/*
 * Optional detail fields of an API error; each defaults to null when absent.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDetails(
    val openTaskCount: Int? = null,
    val paymentMethod: String? = null,
    val requiredAmount: String? = null,
    val availableAmount: String? = null
)
