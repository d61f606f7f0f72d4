/*
 * Delegates the request to the transport's buffered execution with read retry.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

suspend fun startStoreBusinessProcessRequest(  transport: EggApiTransport,  request: Request,): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
