/*
 * Decodes an upload confirmation body as a StoreFilePayload envelope and drops the data, so
 * malformed bodies throw.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

class ConfirmCustomerFileUploadResponseHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<StoreFilePayload>>(body).data
    }
}
