/*
 * Decodes a body as a StoreJobEmployeeStatePayload envelope and discards the data, so its only
 * effect is to throw when decoding fails.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreJobEmployeeStateDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
  override fun invoke(body: String) {
    with(transport) {
      json.decodeFromString(
          ApiEnvelope.serializer<StoreJobEmployeeStatePayload>(
              StoreJobEmployeeStatePayload.serializer(),
          ),
          body,
      ).data
    }
  }
}
