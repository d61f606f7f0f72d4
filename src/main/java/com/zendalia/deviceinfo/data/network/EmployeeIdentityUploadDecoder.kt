/*
 * Checks that an upload response body parses as an authorization envelope, using the transport's
 * shared JSON configuration.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class EmployeeIdentityUploadDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the body only to check that it parses; the payload itself is discarded.
    override fun invoke(body: String) {
        // A body that fails to decode throws from invoke to the caller.
        transport.json.decodeFromString<ApiEnvelope<FileUploadAuthorizationPayload>>(body).data
    }
}
