/*
 * Checks a ledger response body by decoding it. The data is discarded, so only decoding failures
 * have an effect.
 */
package com.zendalia.deviceinfo.data.network

internal class CurrentStoreCompletedProcessLedgerCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(bodyText: String) {
        transport.json.decodeFromString<ApiEnvelope<StoreCompletedProcessLedgerPayload>>(bodyText).data
    }
}
