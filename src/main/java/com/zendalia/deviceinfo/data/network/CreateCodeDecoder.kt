/*
 * Online recovery's decode step: decoding throws on a body that isn't a valid referral-center
 * envelope, and returning normally signals success.
 */
package com.zendalia.deviceinfo.data.network

// Checks that a recovered response body decodes; the payload itself is discarded.
internal class CreateCodeDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(ReferralCenterPayload.serializer()),
            body,
        ).data
    }
}
