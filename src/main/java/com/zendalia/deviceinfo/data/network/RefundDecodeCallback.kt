/*
 * Decodes a response body string into an ApiEnvelope of CustomerDepositRefundPayload using the
 * transport's own json configuration.
 */
package com.zendalia.deviceinfo.data.network

private class RefundDecodeCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerDepositRefundPayload.serializer()),
            body,
        ).data
    }
}
