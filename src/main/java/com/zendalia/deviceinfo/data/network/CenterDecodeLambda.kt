/*
 * Decodes a body into the referral center envelope and drops the data, so only a decoding
 * exception reaches the caller.
 */
package com.zendalia.deviceinfo.data.network

// Checks that a recovered response body decodes as a referral center envelope.
class CenterDecodeLambda(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(ReferralCenterPayload.serializer()), body).data
    }
}
