/*
 * Defines a suspend function type for running requests, plus a factory that binds it to one
 * transport.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/**
 * Runs a prebuilt [Request] through
 * [EggApiTransport.executeBufferedWithReadRetry] and returns the resulting
 * [BufferedApiResponse].
 */
typealias BufferedRequestExecutor = suspend (Request) -> BufferedApiResponse

/**
 * Every call goes to the same transport instance, so its buffered read-retry handling covers each
 * request.
 */
fun BufferedRequestExecutor(transport: EggApiTransport): BufferedRequestExecutor =
    { request -> transport.executeBufferedWithReadRetry(request) }
