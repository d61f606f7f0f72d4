/*
 * Carries everything needed to complete one customer's delivery task as a single serializable
 * record. It holds store, user, business-date and task identifiers, box counts and money amounts
 * kept as strings. It also holds payment methods, revision state, and optional payment
 * configuration, prior deliveries and customer coordinates. It has no logic of its own:
 * kotlinx.serialization generates its encoder and decoder.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.CommonRemarks
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import kotlinx.serialization.Serializable

/**
 * Properties without a default, storeId through customerEmptyBoxes, must be present when decoding,
 * or kotlinx.serialization throws. The rest fall back to null, false, zero, empty strings or empty
 * lists, so partial payloads still decode.
 */
@Serializable
data class DeliveryCompletionContextPayload(
    val commonRemarks: CommonRemarks? = null,
    val personalCommonSettings: PersonalCommonSettings? = null,
    val storeId: String,
    val userId: String,
    val businessDate: String,
    val snapshotAt: String,
    val taskKey: String,
    val taskVersion: Long,
    val runtimeTaskKey: String,
    val customerId: String,
    val customerName: String,
    val estimatedBoxes: Int,
    val carriedGoodsBoxes: Int,
    val carriedEmptyBoxes: Int,
    val deliveryPrice: String,
    val priceFluctuation: String,
    val customerAmountBalance: String,
    val customerEmptyBoxes: Long,
    val methods: List<DeliveryCompletionMethod> = emptyList(),
    val reviewRevisionMode: Boolean = false,
    val runtimeTaskVersion: Long = 0L,
    val runtimeStatus: String = "",
    val collectionStatus: String = "",
    val collectionMethod: String = "",
    val collectionAmount: String = "0",
    val combinedPayments: List<DeliveryCombinedPayment>? = null,
    val revisionMode: Boolean = false,
    val canRevise: Boolean = false,
    val disabledReason: String = "",
    val revisionNumber: Long = 0L,
    val returnedForRevision: Boolean = false,
    val original: DeliveryRevisionDraftPayload? = null,
    val adjustments: List<DeliveryRevisionAdjustmentPayload> = emptyList(),
    val paymentConfiguration: StorePaymentConfigurationPayload? = null,
    val paymentConfigurationUnchanged: Boolean = false,
    val paymentConfigurationVersion: Long = 0L,
    val previousDeliveries: List<DeliveryCompletedCard>? = null,
    val customerLatitude: String? = null,
    val customerLongitude: String? = null,
)
