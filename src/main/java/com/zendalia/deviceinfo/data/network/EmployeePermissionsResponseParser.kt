/*
 * Decodes payload as ApiEnvelope<EmployeePermissionPayload> using the transport's json and
 * discards the result, so only decoding exceptions reach the caller.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class EmployeePermissionsResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(payload: String) {
        with(transport) {
            json.decodeFromString<ApiEnvelope<EmployeePermissionPayload>>(payload).data
        }
    }
}
