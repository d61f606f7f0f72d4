/*
 * Decodes a body as a HelpRequestDetailPayload envelope and discards the data, so only decoding
 * failures surface.
 */
package com.zendalia.deviceinfo.data.network

internal class HelpRequestDetailHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<HelpRequestDetailPayload>>(body).data
    }
}
