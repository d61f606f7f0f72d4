/*
 * Parses a raw owner-login-phone JSON reply with the transport's shared json decoder, expecting an
 * ApiEnvelope wrapper.
 */
package com.zendalia.deviceinfo.data.network

// Decodes the response envelope; the payload is read but not returned.
internal fun EggApiTransport.decodeOwnerLoginPhoneResponse(raw: String) {
    // Malformed JSON makes decodeFromString throw, so parse failures reach callers as exceptions.
    json.decodeFromString<ApiEnvelope<OwnerLoginPhoneResult>>(raw).data
}
