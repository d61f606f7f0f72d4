/*
 * Decodes a shipment-create-context body and discards the data, so a malformed body throws.
 */
package com.zendalia.deviceinfo.data.network

internal class ShipmentCreateContextResponseReader(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<ShipmentCreateContextPayload>>(body).data
    }
}
