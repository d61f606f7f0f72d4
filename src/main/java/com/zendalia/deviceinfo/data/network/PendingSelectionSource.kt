/*
 * Suspending contract for pending selections: create starts one from a task type and an optional
 * search, while page, preview and transfer each work on a snapshot key together with a query or a
 * transfer request.
 */
package com.zendalia.deviceinfo.data.network

interface PendingSelectionSource {
    suspend fun create(
        taskType: String,
        search: String = "",
    ): PendingSelectionPagePayload

    suspend fun page(
        snapshotKey: String,
        query: PendingSelectionQueryPayload,
    ): PendingSelectionPagePayload

    suspend fun preview(
        snapshotKey: String,
        query: PendingSelectionQueryPayload,
    ): PendingSelectionPreviewPayload

    suspend fun transfer(
        snapshotKey: String,
        request: PendingSelectionTransferRequest,
    ): PendingSelectionTransferPayload
}
