/*
 * Decodes an upload authorization envelope and discards the result, so only a parse failure has
 * any effect.
 */
package com.zendalia.deviceinfo.data.network

internal class PrinterLogoAuthorizationDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()),
            body,
        ).data
    }
}
