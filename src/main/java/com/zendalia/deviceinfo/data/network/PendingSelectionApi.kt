/*
 * Sends the HTTP calls behind PendingSelectionSource for pending-assignment pages, all under the
 * one ROOT path. create opens a listing with a GET. page, preview and transfer then address a
 * snapshot by key and POST JSON bodies built with the inherited json encoder. Each request goes to
 * the inherited execute along with the payload type it is read as.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.security.AccessTokenStore
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Only tokenStore is required; client and baseUrl have defaults, and all three go straight to
 * EggApiTransport.
 */
class PendingSelectionApi(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(),
    baseUrl: String = ApiBaseUrl.value,
) : EggApiTransport(tokenStore, client, baseUrl), PendingSelectionSource {

    /**
     * taskType and search go out as query parameters, which OkHttp percent-encodes. url(ROOT) must
     * give an absolute address, since toHttpUrl throws IllegalArgumentException otherwise.
     */
    override suspend fun create(
        taskType: String,
        search: String,
    ): PendingSelectionPagePayload =
        execute<PendingSelectionPagePayload>(
            Request.Builder()
                .url(
                    url(ROOT).toHttpUrl().newBuilder()
                        .addQueryParameter("taskType", taskType)
                        .addQueryParameter("search", search)
                        .build(),
                )
                .get(),
        )

    override suspend fun page(
        snapshotKey: String,
        query: PendingSelectionQueryPayload,
    ): PendingSelectionPagePayload =
        execute<PendingSelectionPagePayload>(
            Request.Builder()
                .url(url("$ROOT/$snapshotKey/query"))
                .post(json.encodeToString(query).toRequestBody(EGG_API_JSON_MEDIA_TYPE)),
        )

    /**
     * Takes the same query payload as page but calls transfer-preview and reads a preview payload.
     */
    override suspend fun preview(
        snapshotKey: String,
        query: PendingSelectionQueryPayload,
    ): PendingSelectionPreviewPayload =
        execute<PendingSelectionPreviewPayload>(
            Request.Builder()
                .url(url("$ROOT/$snapshotKey/transfer-preview"))
                .post(json.encodeToString(query).toRequestBody(EGG_API_JSON_MEDIA_TYPE)),
        )

    /**
     * clientRequestId is sent as the X-Client-Request-ID header alongside the JSON body.
     */
    override suspend fun transfer(
        snapshotKey: String,
        request: PendingSelectionTransferRequest,
    ): PendingSelectionTransferPayload =
        execute<PendingSelectionTransferPayload>(
            Request.Builder()
                .url(url("$ROOT/$snapshotKey/transfer"))
                .header("X-Client-Request-ID", request.clientRequestId)
                .post(json.encodeToString(request).toRequestBody(EGG_API_JSON_MEDIA_TYPE)),
        )

    private companion object {
        const val ROOT = "/api/v1/pages/pending-assignments"
    }
}
