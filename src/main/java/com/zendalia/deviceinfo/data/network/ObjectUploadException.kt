/*
 * Exception for a failed object upload that keeps the cause and, when known, a status code.
 */
package com.zendalia.deviceinfo.data.network

class ObjectUploadException(
    message: String,
    cause: Throwable? = null,
    val statusCode: Int? = null,
) : Exception(message, cause)
