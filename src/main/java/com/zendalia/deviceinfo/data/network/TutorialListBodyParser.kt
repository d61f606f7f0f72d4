/*
 * Decodes a body as a tutorial page envelope and discards the result, so only failures surface.
 */
package com.zendalia.deviceinfo.data.network

class TutorialListBodyParser(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(TutorialPage.serializer()), body).data
    }
}
