/*
 * Turns store payment configuration into ordered option lists for collection and payment screens.
 * Built-in channels are kept when enabled for the scene, and so are TEXT or CUSTOM_QR methods from
 * protocol version 4 on; the result then follows the scene's menu order. Retail payment options
 * combine cash with usable custom methods and sort them by menu position.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePaymentConfigurationData
import com.zendalia.deviceinfo.data.menuOrder
import com.zendalia.deviceinfo.data.optionEnabled

internal fun StorePaymentConfigurationData.receiptOptions(
    scene: String = "STORE",
): List<DeliveryReceiptOption> {
    val allowedChannels = collectionChannels
        .filter { optionEnabled(it.type, scene) }
        .map {
            // valueOf throws if a channel type has no matching DeliveryCollectionMethod constant.
            val method = DeliveryCollectionMethod.valueOf(it.type)
            DeliveryReceiptOption(
                key = it.type,
                label = collectionMethodDisplayLabel(it.type, method.label),
                method = method,
            )
        }
    val allowedMethods = methods
        .filter {
            // Below protocol version 4, no custom methods are offered at all.
            collectionChannelProtocolVersion >= 4 &&
                it.type in setOf("TEXT", "CUSTOM_QR") &&
                optionEnabled(it.key, scene)
        }
        .map {
            DeliveryReceiptOption(it.key, it.name, DeliveryCollectionMethod.OTHER, it.key)
        }
    // Channels come first, so when a channel and a method share a key, find picks the channel.
    val ordered = allowedChannels + allowedMethods
    // Only keys listed in the scene's menu order are shown, in that order.
    return menuOrder(scene).mapNotNull { key -> ordered.find { it.key == key } }
}

internal fun receiptOptions(
    methods: List<DeliveryCollectionMethod>,
): List<DeliveryReceiptOption> {
    return methods
        .filterNot { it == DeliveryCollectionMethod.OTHER }
        .map {
            DeliveryReceiptOption(
                key = it.name,
                label = collectionMethodDisplayLabel(it.name, it.label),
                method = it,
            )
        }
}

internal fun StorePaymentConfigurationData.retailPaymentOptions():
    List<DeliveryPaymentMethodOption> {
    val builtIn = if (optionEnabled("CASH", "STORE")) {
        listOf(DeliveryPaymentMethodOption("CASH", "现金", "CASH"))
    } else {
        emptyList()
    }
    val custom = methods
        .filter { method ->
            val configurationKey = if (method.type in setOf("CUSTOM_QR", "TEXT")) {
                method.key
            } else {
                method.type
            }
            // A TEXT method needs payment text, and any other method needs a complete, ACTIVE
            // image QR file.
            val usable = if (method.type == "TEXT") {
                method.paymentInformation.isNotBlank()
            } else {
                method.qrFileKey.isNotBlank() &&
                    method.qrPublicUrl.isNotBlank() &&
                    method.qrObjectHash.isNotBlank() &&
                    method.qrFileSize > 0 &&
                    method.qrMimeType.startsWith("image/") &&
                    method.qrFileStatus == "ACTIVE"
            }
            optionEnabled(configurationKey, "STORE") && usable
        }
        .map { DeliveryPaymentMethodOption(it.key, it.name, it.type) }
    val order = menuOrder("STORE")
    // Options missing from the menu order sort last.
    fun rank(option: DeliveryPaymentMethodOption): Int {
        // Built-in types rank by type and custom methods by key. With the menu order [ALIPAY,
        // CASH], cash ranks 1 and an unlisted custom key ranks Int.MAX_VALUE.
        val key = if (option.type in setOf("CASH", "WECHAT", "ALIPAY")) {
            option.type
        } else {
            option.key
        }
        return order.indexOf(key).takeIf { it >= 0 } ?: Int.MAX_VALUE
    }
    // sortedBy is stable, so options with equal rank keep cash first, then configuration order.
    return (builtIn + custom).sortedBy(::rank)
}
