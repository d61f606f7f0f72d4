/*
 * Checks a raw response string against the envelope-of-bootstrap-payload shape and returns
 * nothing, so a successful call means the text decoded.
 */
package com.zendalia.deviceinfo.data.network

internal class SetupEmployeePasswordParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the response to check its shape; the payload itself is discarded.
    override fun invoke(rawResponse: String) {
        // Decoding errors from the shared json instance are not caught here and reach the caller.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(BootstrapPayload.serializer()),
            rawResponse,
        ).data
    }
}
