/*
 * Wraps the transport's json decoder as a String callback.
 */
package com.zendalia.deviceinfo.data.network

// Checks that a response body decodes as the expected envelope; the decoded data is discarded.
private class ConfirmPrinterLogoResponseDecoder(private val transport: EggApiTransport) : (String) -> Unit {
  override fun invoke(it: String) {
    // A malformed body throws SerializationException out of invoke to the caller.
    transport.json.decodeFromString(ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()), it).data
  }
}
