/*
 * Serves as a callback that checks a printer logo response body parses as an envelope wrapping
 * printer logo settings.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.printer.PrinterLogoSettings

internal class PrinterLogoResponseDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {

    /**
     * Built once per decoder and reused on every invoke call.
     */
    private val envelopeSerializer = ApiEnvelope.serializer(PrinterLogoSettings.serializer())

    override fun invoke(body: String): Unit {
        // Decodes the body only to check that it parses; the payload is not kept.
        val envelope = transport.json.decodeFromString(envelopeSerializer, body)
        envelope.data
    }
}
