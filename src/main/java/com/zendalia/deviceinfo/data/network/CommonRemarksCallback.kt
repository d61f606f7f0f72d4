/*
 * Serves as a body check: invoke decodes the body with the transport's JSON into an envelope of
 * CommonRemarks, and it throws when decoding fails.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.CommonRemarks

/**
 * Checks that a response body decodes as an [ApiEnvelope] of [CommonRemarks];
 * the decoded data is discarded.
 */
class CommonRemarksCallback internal constructor(
    private val transport: EggApiTransport,
) : Function1<String, Unit> {
    override fun invoke(body: String) {
        val json = transport.json
        json.decodeFromString<ApiEnvelope<CommonRemarks>>(body).data
    }
}
