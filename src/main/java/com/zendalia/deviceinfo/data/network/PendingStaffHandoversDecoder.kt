/*
 * Decodes a staff receipt page envelope only to check it; the decoded data is discarded.
 */
package com.zendalia.deviceinfo.data.network

internal class PendingStaffHandoversDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(
        response: String
    ) {
        transport.json.decodeFromString<ApiEnvelope<StaffReceiptPage>>(response).data
    }
}
