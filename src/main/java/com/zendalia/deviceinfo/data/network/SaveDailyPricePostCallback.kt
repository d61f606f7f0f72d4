/*
 * Invoking it only parses the body: a malformed body surfaces as the decoder's exception, and
 * nothing is returned.
 */
package com.zendalia.deviceinfo.data.network

// Checks that a response body parses as a daily price envelope.
internal class SaveDailyPricePostCallback(
  private val transport: EggApiTransport,
) : (String) -> Unit {
  override fun invoke(it: String) {
    transport.json.decodeFromString<ApiEnvelope<DailyPricePayload>>(it).data
  }
}
