/*
 * Decodes a body as a delivery-task envelope only to check that it parses.
 */
package com.zendalia.deviceinfo.data.network

private class CustomerDeliveryRemarkParser(private val transport: EggApiTransport) :
    (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryTaskPayload>>(body).data
    }
}
