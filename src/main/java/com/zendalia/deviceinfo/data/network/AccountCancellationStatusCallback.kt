/*
 * The decoded data is discarded, so only a decoding exception from decodeFromString reaches the
 * caller.
 */
package com.zendalia.deviceinfo.data.network

// Checks that a response body decodes as an account cancellation receipt envelope.
private class AccountCancellationStatusCallback(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<AccountCancellationReceipt>>(body).data
    }
}
