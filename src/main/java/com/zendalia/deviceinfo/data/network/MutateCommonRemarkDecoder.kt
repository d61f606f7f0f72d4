/*
 * A (String) -> Unit check that a response body parses as an ApiEnvelope of CommonRemarks, using
 * the transport's shared Json instance.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.CommonRemarks

internal class MutateCommonRemarkDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {

    // Decodes the envelope only to check the response body; the data itself is not kept.
    override fun invoke(responseBodyText: String) {
        // Malformed or mismatched text makes decodeFromString throw, so the failure reaches the
        // caller.
        transport.json.decodeFromString(ApiEnvelope.serializer(CommonRemarks.serializer()), responseBodyText).data
    }
}
