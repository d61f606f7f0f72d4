/*
 * Wraps executeBufferedWithReadRetry as a request runner that forwards each request unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal fun storePendingCollectionDepositHttp(executeBufferedWithReadRetry: suspend (Request) -> BufferedApiResponse):
    suspend (Request) -> BufferedApiResponse = { request -> executeBufferedWithReadRetry(request) }
