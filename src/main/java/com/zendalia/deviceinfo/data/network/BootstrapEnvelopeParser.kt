/*
 * Checks that a response body parses as a bootstrap envelope, using the transport's shared JSON
 * configuration.
 */
package com.zendalia.deviceinfo.data.network

class BootstrapEnvelopeParser(private val transport: EggApiTransport) :
    (String) -> Unit {

    // Decodes the body as a bootstrap envelope; the payload itself is not kept.
    override fun invoke(it: String) {
        with(transport) {
            // Any decoding failure propagates to the caller, which is this parser's only
            // observable effect.
            json.decodeFromString(
                ApiEnvelope.serializer(BootstrapPayload.serializer()),
                it
            ).data
        }
    }
}
