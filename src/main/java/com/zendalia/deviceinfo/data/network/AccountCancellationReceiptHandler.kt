/*
 * Decodes an account cancellation receipt envelope and drops the result, so only decoding failures
 * reach the caller.
 */
package com.zendalia.deviceinfo.data.network

private class AccountCancellationReceiptHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(AccountCancellationReceipt.serializer()),
            body,
        ).data
    }
}
