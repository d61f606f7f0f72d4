/*
 * Decodes a JSON string as an enveloped owner-contact result, throwing on malformed input.
 */
package com.zendalia.deviceinfo.data.network

internal class OwnerContactCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(OwnerContactResult.serializer()), it).data
    }
}
