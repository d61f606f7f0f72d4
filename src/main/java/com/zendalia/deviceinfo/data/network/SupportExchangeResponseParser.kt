/*
 * Checks that a raw body decodes as an enveloped help-request detail, using the transport's shared
 * Json settings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class SupportExchangeResponseParser(
    private val transport: EggApiTransport
) {
    // Decodes the envelope only to check the body; the payload itself is not returned.
    operator fun invoke(rawBody: String) {
        // A body that fails to decode throws to the caller.
        transport.json.decodeFromString<ApiEnvelope<HelpRequestDetailPayload>>(rawBody).data
    }
}
