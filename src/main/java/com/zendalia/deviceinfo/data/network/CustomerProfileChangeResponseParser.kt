/*
 * Checks a customer profile change response body by decoding it with the Json configuration held
 * by the transport.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class CustomerProfileChangeResponseParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the response envelope; the payload itself is not kept.
    override fun invoke(text: String) {
        // Malformed or mismatched text makes decodeFromString throw, and that exception is the
        // only outcome a caller sees.
        val envelope = transport.json.decodeFromString<ApiEnvelope<CustomerProfileChangePayload>>(text)
        envelope.data
    }
}
