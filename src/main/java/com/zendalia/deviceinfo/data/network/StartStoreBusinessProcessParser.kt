/*
 * Checks a raw store-business-process response by decoding it as an envelope; malformed input
 * fails through the decoder's exception.
 */
package com.zendalia.deviceinfo.data.network

/**
 * As a (String) -> Unit callback, it reports failure only by throwing.
 */
private class StartStoreBusinessProcessParser(  private val transport: EggApiTransport,) : (String) -> Unit {
    override fun invoke(rawJson: String) {
        // Decoding checks the response; the payload itself is not used.
        val envelope = transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreBusinessProcessPayload.serializer()),
            rawJson,
        )
        envelope.data
    }
}
