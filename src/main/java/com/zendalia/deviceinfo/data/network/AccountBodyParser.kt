/*
 * Serves as the body check AccountExecution hands to onlineRecovery.executeHttp; decoding errors
 * propagate uncaught from invoke.
 */
package com.zendalia.deviceinfo.data.network

/** Checks that a response body decodes as an account envelope; the decoded value is discarded. */
class AccountBodyParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<ServicePointAccount>>(body).data
    }
}
