/*
 * Runs an upload request through the transport's buffered execution with read retry, returning the
 * buffered response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class EmployeeIdentityUploadExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
