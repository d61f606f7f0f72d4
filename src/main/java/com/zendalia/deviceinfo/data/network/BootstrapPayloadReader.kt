/*
 * Decodes a body as a bootstrap envelope and discards the data, so it only throws on malformed
 * input.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

private class BootstrapPayloadReader(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(bodyValue: String) {
        transport.json.decodeFromString<ApiEnvelope<BootstrapPayload>>(bodyValue).data
    }
}
