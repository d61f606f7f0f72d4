/*
 * Validates response bodies against the enveloped collection-history payload shape, using the
 * transport's JSON configuration.
 */
package com.zendalia.deviceinfo.data.network

class CustomerCollectionHistoryParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {

    override fun invoke(body: String) {
        // The decoded data is discarded, so a malformed body shows up only as the thrown decoding
        // exception.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerCollectionHistoryPayload.serializer()),
            body,
        ).data
    }

}
