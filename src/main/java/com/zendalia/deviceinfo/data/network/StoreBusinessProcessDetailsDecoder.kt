/*
 * Checks that a body parses as a process-details envelope and discards the data; a body that fails
 * to parse makes the call throw.
 */
package com.zendalia.deviceinfo.data.network

class StoreBusinessProcessDetailsDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreBusinessProcessDetailsPayload.serializer()),
            body,
        ).data
    }
}
