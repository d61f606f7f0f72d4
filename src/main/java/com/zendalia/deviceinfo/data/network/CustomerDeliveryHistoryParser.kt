/*
 * Decodes a delivery history envelope and discards its data, so the only effect is to throw when a
 * body does not parse.
 */
package com.zendalia.deviceinfo.data.network

internal class CustomerDeliveryHistoryParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryHistoryPayload>>(body).data
    }
}
