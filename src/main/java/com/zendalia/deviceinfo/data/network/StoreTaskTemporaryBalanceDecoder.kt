/*
 * Parses a response body as an envelope around the temporary-balance payload, using the
 * transport's JSON settings.
 */
package com.zendalia.deviceinfo.data.network

class StoreTaskTemporaryBalanceDecoder internal constructor(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        val json = transport.json
        // The decoded data is thrown away, so a decoding exception is the only visible effect.
        json.decodeFromString(
            ApiEnvelope.serializer(StoreTaskTemporaryBalanceResultPayload.serializer()),
            body
        ).data
    }
}
