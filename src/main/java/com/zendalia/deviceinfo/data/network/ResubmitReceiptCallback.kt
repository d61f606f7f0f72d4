/*
 * Decodes a receipt result envelope and discards its data, so a mismatched response throws from
 * invoke.
 */
package com.zendalia.deviceinfo.data.network

internal class ResubmitReceiptCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(response: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()),
            response,
        ).data
    }
}
