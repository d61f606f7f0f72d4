/*
 * Decodes a body as an ApiEnvelope of PrinterLogoSettings and drops the result, so only a decoding
 * exception has any effect.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.printer.PrinterLogoSettings

internal class PrinterLogoResponseHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(PrinterLogoSettings.serializer()), body).data
    }
}
