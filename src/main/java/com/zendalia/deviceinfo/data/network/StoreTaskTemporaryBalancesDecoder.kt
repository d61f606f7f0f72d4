/*
 * Checks that a response body parses as an enveloped temporary balance list.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreTaskTemporaryBalancesDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // A body that fails to parse throws.
        transport.json.decodeFromString<ApiEnvelope<StoreTaskTemporaryBalanceListPayload>>(body).data
    }
}
