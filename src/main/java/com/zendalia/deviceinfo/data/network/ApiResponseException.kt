/*
 * Wraps another throwable as cause, adding no fields; Exception derives the message from it.
 */
package com.zendalia.deviceinfo.data.network

class ApiResponseException(cause: Throwable) : Exception(cause)
