/*
 * Holds a store's payment-collection settings as one serializable value: wallet toggles and QR
 * code URIs, custom QR codes, other methods, collection channels and their orderings.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCollectionChannel
import com.zendalia.deviceinfo.data.defaultCollectionMethodOrder
import com.zendalia.deviceinfo.data.defaultStoreCollectionChannels
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated in declaration order, so collectionMethodOrder derives from
 * collectionChannels and collectionOptionOrder copies collectionMethodOrder; fields missing from
 * decoded input take these defaults.
 */
@Serializable
data class PaymentManagementState(
    val wechatEnabled: Boolean = false,
    val wechatQrCodeUri: String = "",
    val alipayEnabled: Boolean = false,
    val alipayQrCodeUri: String = "",
    val customQrCodes: List<CustomPaymentQrCode> = emptyList(),
    val otherPaymentMethods: List<OtherPaymentMethod> = emptyList(),
    val collectionChannels: List<StoreCollectionChannel> = defaultStoreCollectionChannels(),
    val collectionMethodOrder: List<String> = defaultCollectionMethodOrder(collectionChannels),
    val collectionOptionOrder: List<String> = collectionMethodOrder,
    val combinedCollectionEnabled: Boolean = true,
    val collectionChannelProtocolVersion: Int = 0,
    val collectionSceneSettings: Map<String, Map<String, Boolean>> = emptyMap(),
    val storeCollectionOptionOrder: List<String> = emptyList()
)
