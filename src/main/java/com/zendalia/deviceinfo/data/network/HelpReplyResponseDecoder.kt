/*
 * Checks that a help reply body decodes; malformed input throws from the decoding step.
 */
package com.zendalia.deviceinfo.data.network

class HelpReplyResponseDecoder(private val transport: EggApiTransport) {
    // Decodes the reply response envelope; the payload is read but not returned.
    operator fun invoke(body: String) {
        // Decoding settings come from the transport's Json instance.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()),
            body
        ).data
    }
}
