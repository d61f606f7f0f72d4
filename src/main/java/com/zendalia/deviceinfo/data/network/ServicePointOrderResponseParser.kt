/*
 * Decodes a body as an enveloped ServicePointOrder and discards it, so only a decoding failure can
 * be seen.
 */
package com.zendalia.deviceinfo.data.network

class ServicePointOrderResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(ServicePointOrder.serializer()),
            body,
        ).data
    }
}
