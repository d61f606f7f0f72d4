/*
 * Decodes a shipment envelope body and discards the payload.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreShipmentBodyReader(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(t: String) {
        transport.json.decodeFromString<ApiEnvelope<StoreShipmentPayload>>(t).data
    }
}
