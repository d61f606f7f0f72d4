/*
 * Decodes response body strings with the transport's Json and is invoked as a plain (String) ->
 * Unit function.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.InformationTemplates

// Decodes the response body as an envelope of templates; the decoded data is not kept.
private class InformationTemplatesDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {

    override fun invoke(it: String) {

        val json = transport.json
        json.serializersModule

        // Malformed or mismatched JSON makes decodeFromString throw instead of returning.
        json.decodeFromString(ApiEnvelope.serializer(InformationTemplates.serializer()), it).data

    }

}
