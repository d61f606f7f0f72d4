/*
 * Decodes a raw string as an employee-permission transfer envelope and reads its data without
 * returning it.
 */
package com.zendalia.deviceinfo.data.network

class TransferEmployeePermissionsCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        val envelope = transport.json.decodeFromString<ApiEnvelope<EmployeePermissionTransferPayload>>(raw)
        envelope.data
    }
}
