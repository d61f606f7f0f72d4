/*
 * Decodes a response body as an enveloped pending-collection summary using the transport's JSON
 * settings, then discards the decoded data.
 */
package com.zendalia.deviceinfo.data.network

internal class StorePendingCollectionSummaryParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override operator fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StorePendingCollectionSummaryPayload.serializer()),
            body
        ).data
    }
}
