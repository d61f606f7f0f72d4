/*
 * The handler is invoked with a body string. Any decoding failure escapes from invoke as the
 * serializer's exception, so the caller sees a mismatch.
 */
package com.zendalia.deviceinfo.data.network

// Checks that a response body decodes as a store temporary balance envelope; the data is discarded.
internal class StoreTemporaryBalanceBodyHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreTemporaryBalancePayload.serializer()),
            body,
        ).data
    }
}
