/*
 * Holds raw content bytes together with the MIME type that describes them.
 */
package com.zendalia.deviceinfo.data.network

data class EmployeeIdentityContentPayload(
    val bytes: ByteArray,
    val mimeType: String,
)
