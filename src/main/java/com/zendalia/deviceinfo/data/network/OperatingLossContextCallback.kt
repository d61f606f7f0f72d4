/*
 * Decodes a body as an OperatingLossContext envelope and discards the data, so a malformed body
 * throws.
 */
package com.zendalia.deviceinfo.data.network

class OperatingLossContextCallback(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(OperatingLossContext.serializer()), body).data
    }
}
