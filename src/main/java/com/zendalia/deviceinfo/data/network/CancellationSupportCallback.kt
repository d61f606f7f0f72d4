/*
 * Decodes a body as a cancellation-support envelope and discards the data, so malformed bodies
 * throw.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class CancellationSupportCallback(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<CancellationSupportPayload>>(body).data
    }
}
