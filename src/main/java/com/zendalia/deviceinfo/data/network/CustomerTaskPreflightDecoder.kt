/*
 * Validates a customer task preflight response body by decoding it into an enveloped payload,
 * usable wherever a (String) -> Unit check fits.
 */
package com.zendalia.deviceinfo.data.network

internal class CustomerTaskPreflightDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the body without keeping the result, so a malformed body throws here.
    override fun invoke(text: String) {
        // Decodes with the transport's own Json instance, so its settings apply.
        val env = transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerTaskPreflightPayload.serializer()),
            text
        )
        env.data
    }
}
