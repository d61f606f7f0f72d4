/*
 * Builds a callback that decodes a delivery order envelope and discards the result.
 */
package com.zendalia.deviceinfo.data.network

fun CustomerDeliveryOrderPreviewParser(
  transport: EggApiTransport,
): (String) -> Unit = {
  transport.json.decodeFromString(ApiEnvelope.serializer(CustomerDeliveryOrderInfo.serializer()), it).data
}
