/*
 * The error of a failed API reply: its code, message and optional details.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val code: String? = null,
    val message: String? = null,
    val details: ApiErrorDetails? = null
)
