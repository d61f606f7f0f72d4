/*
 * Decodes a body as an enveloped page of service point entries and discards the result, so
 * malformed input throws.
 */
package com.zendalia.deviceinfo.data.network

class ServicePointApiLedgerCallback(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(ServicePointPage.serializer(ServicePointEntry.serializer())), body).data
    }
}
