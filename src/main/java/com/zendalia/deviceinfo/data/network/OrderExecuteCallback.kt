/*
 * Decodes an order response body as an envelope of ServicePointOrder only as a check, so a
 * malformed body throws instead of passing.
 */
package com.zendalia.deviceinfo.data.network

internal class OrderExecuteCallback(private val transport: EggApiTransport) :
    (String) -> Unit {
    // Decodes the body only to check it; the decoded value is discarded.
    override fun invoke(body: String) {
        val json = transport.json
        json.decodeFromString(
            ApiEnvelope.serializer(ServicePointOrder.serializer()),
            body
        ).data
    }
}
