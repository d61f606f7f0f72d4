/*
 * Runs a task-detail page request through the transport's buffered, read-retrying execution,
 * behind a single-method interface that callers can replace.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal fun interface TaskDetailPageRequestExecutor {
    suspend fun execute(request: Request): BufferedApiResponse
}

internal class DefaultTaskDetailPageRequestExecutor(private val transport: EggApiTransport) : TaskDetailPageRequestExecutor {
    override suspend fun execute(request: Request) = transport.executeBufferedWithReadRetry(request)
}
