/*
 * Decodes a body as a file-upload authorization envelope and reads its data, returning nothing.
 */
package com.zendalia.deviceinfo.data.network

private class CustomerFileUploadAuthorizationDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(it: String) {
        transport.json.decodeFromString<ApiEnvelope<FileUploadAuthorizationPayload>>(it).data
    }
}
