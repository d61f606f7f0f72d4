/*
 * Decodes a body as an envelope of help-request summaries and discards the result, so a malformed
 * body throws.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.builtins.ListSerializer

class ListExchangeCallback(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        with(transport) {
            json.decodeFromString(
                ApiEnvelope.serializer(ListSerializer(HelpRequestSummaryPayload.serializer())),
                body,
            ).data
        }
    }
}
