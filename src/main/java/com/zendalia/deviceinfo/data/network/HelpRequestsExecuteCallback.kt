/*
 * Decodes a help request list response body with the transport's shared Json settings, as an
 * envelope holding a list of summaries.
 */
package com.zendalia.deviceinfo.data.network

internal class HelpRequestsExecuteCallback(
    private val transport: EggApiTransport,
) {
    /**
     * Returns Unit, so the decoded list is not handed back; malformed JSON makes decodeFromString
     * throw.
     */
    operator fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(kotlinx.serialization.builtins.ListSerializer(HelpRequestSummaryPayload.serializer())),
            body,
        ).data
    }
}
