/*
 * Parses a body as a store customer ApiEnvelope and discards the result, so only parse failures
 * matter.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreCustomerBodyDecoder(
    private val transport: EggApiTransport,
) : Function1<String, Unit> {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreCustomerPayload.serializer()),
            body,
        ).data
    }
}
