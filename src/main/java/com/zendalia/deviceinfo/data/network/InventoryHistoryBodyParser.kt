/*
 * Decodes an inventory history envelope and discards the data, so only a parse failure has any
 * effect.
 */
package com.zendalia.deviceinfo.data.network

class InventoryHistoryBodyParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<StoreInventoryHistoryPayload>>(body).data
    }
}
