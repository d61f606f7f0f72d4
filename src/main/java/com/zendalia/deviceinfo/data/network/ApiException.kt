/*
 * Exception carrying an error code, status code, nullable request id, nullable detail values and
 * retry delay; message also goes to Exception.
 */
package com.zendalia.deviceinfo.data.network

class ApiException(
    val code: String,
    override val message: String,
    val statusCode: Int,
    val requestId: String? = null,
    val openTaskCount: Int? = null,
    val paymentMethod: String? = null,
    val requiredAmount: String? = null,
    val availableAmount: String? = null,
    val retryAfterMillis: Long? = null
) : Exception(message)
