package com.zendalia.deviceinfo.data.network

internal class StoreBusinessProcessEnvelopeParser(private val transport: EggApiTransport) : (String) -> Unit {

    override fun invoke(response: String) {
        // Decodes the body as an envelope of the payload type and drops its data, so a call
        // matters only by throwing when decoding fails.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreBusinessProcessPayload.serializer()),
            response
        ).data
    }
}
