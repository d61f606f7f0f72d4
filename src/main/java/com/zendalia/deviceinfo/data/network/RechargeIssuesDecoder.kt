/*
 * Parses a response body with the transport's shared JSON settings into a typed envelope holding a
 * list of recharge-issue payloads.
 */
package com.zendalia.deviceinfo.data.network

// Decodes a recharge-issues response body into its envelope and reads the payload list.
class RechargeIssuesDecoder(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(bodyText: String) {
        transport.json.decodeFromString<ApiEnvelope<List<RechargeIssuePayload>>>(bodyText).data
    }
}
