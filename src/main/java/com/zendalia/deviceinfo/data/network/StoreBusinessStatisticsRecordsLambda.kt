/*
 * Checks that a response body decodes as an enveloped statistics records payload.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreBusinessStatisticsRecordsLambda(private val transport: EggApiTransport) :
    (String) -> Unit {
    override fun invoke(body: String) {
        // The decoded data is discarded, so only a decoding exception matters.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(BusinessStatisticsRecordsPayload.serializer()),
            body,
        ).data
    }
}
