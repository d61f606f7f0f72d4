/*
 * Decodes a response body as a store task list envelope only to check that it parses, and any
 * decoding error propagates to the caller.
 */
package com.zendalia.deviceinfo.data.network

class StoreTasksDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
  // Checks that the body decodes as a store task list envelope; the result is discarded.
  override fun invoke(it: String) {
    transport.json.decodeFromString(ApiEnvelope.serializer(StoreTaskListPayload.serializer()), it).data
  }
}
