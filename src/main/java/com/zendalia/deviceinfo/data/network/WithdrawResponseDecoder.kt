/*
 * Wraps envelope decoding of a withdrawal response body as a String-consuming function, so a body
 * that fails to decode surfaces as a thrown exception.
 */
package com.zendalia.deviceinfo.data.network

internal class WithdrawResponseDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {

    // Only checks that the body decodes; the decoded payload is discarded.
    override operator fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(StaffWithdrawalPayload.serializer()), body).data
    }
}
