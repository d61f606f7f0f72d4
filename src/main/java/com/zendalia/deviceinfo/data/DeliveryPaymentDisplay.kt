/*
 * Builds the delivery payment options for a store's configuration. It keeps TEXT methods that have
 * information and QR methods whose image file metadata is complete. It then drops options not
 * enabled for delivery and sorts the rest by the delivery menu order.
 */
package com.zendalia.deviceinfo.data

import java.net.URI

internal fun StorePaymentConfigurationData.paymentDisplayOptions(): List<DeliveryPaymentDisplayOption> {
    val order = menuOrder("DELIVERY")
    return methods
        .filter { method ->
            val optionKey = if (method.type in setOf("WECHAT", "ALIPAY")) method.type else method.key
            when (method.type) {
                "TEXT" -> method.paymentInformation.isNotBlank()
                in setOf("WECHAT", "ALIPAY", "CUSTOM_QR") ->
                    method.qrFileStatus == "ACTIVE" &&
                        method.qrFileKey.isNotBlank() &&
                        runCatching {
                            val uri = URI(method.qrPublicUrl)
                            // A URL without a host, or one that fails to parse, yields false.
                            uri.scheme in setOf("http", "https") && uri.host?.isNotBlank() == true
                        }.getOrDefault(false) &&
                        method.qrObjectHash.isNotBlank() &&
                        method.qrIntegrityAlgorithm == "QINIU_ETAG" &&
                        method.qrFileSize in 1L..5L * 1024 * 1024 &&
                        method.qrMimeType.startsWith("image/")
                else -> false
            } && optionEnabled(optionKey, "DELIVERY")
        }
        .map { method -> DeliveryPaymentDisplayOption(method.key, method.name, method) }
        .sortedBy { option -> order.indexOf(option.optionKey).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
}
