/*
 * Validates a raw body against the ApiEnvelope of EmployeeReceiptOptions using the transport's
 * shared Json.
 */
package com.zendalia.deviceinfo.data.network

internal class EmployeeReceiptOptionsDecoder(
    private val transport: EggApiTransport,
) {
    // Decodes the envelope so a malformed body fails here; the payload itself is not returned.
    operator fun invoke(rawBody: String) {
        // Decoding errors propagate uncaught to the caller.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(EmployeeReceiptOptions.serializer()),
            rawBody,
        ).data
    }
}
