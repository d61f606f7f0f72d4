/*
 * Decodes response text as an envelope of help-request detail using the transport's Json settings;
 * nothing is returned, so a thrown decode error is the only result callers see.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.Json

class AuthSupportApiDetailResponseParser(
    private val transport: EggApiTransport
) : (String) -> Unit {

    // Decodes the response envelope; the payload is read but not returned.
    override fun invoke(responseText: String) {
        val json: Json = transport.json
        val envelope = json.decodeFromString(
            ApiEnvelope.serializer(HelpRequestDetailPayload.serializer()),
            responseText
        )
        envelope.data
    }
}
