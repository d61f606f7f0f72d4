/*
 * Handed to onlineRecovery.executeHttp by CustomerChangePost as a decode check, so an undecodable
 * body surfaces as an exception from invoke.
 */
package com.zendalia.deviceinfo.data.network

/** Checks that a response body decodes as a customer-change envelope; the result is discarded. */
internal class CustomerChangeBodyDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        val json = transport.json
        // Uses the same serializer as the final decode in submit.
        json.decodeFromString(
            ApiEnvelope.serializer(CustomerChangeResult.serializer()),
            body
        ).data
    }
}
