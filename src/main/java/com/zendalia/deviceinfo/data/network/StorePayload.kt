/*
 * Holds one store's identity, contact details, setup state, region and application-review fields
 * as a record that kotlinx.serialization can encode and decode.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.StoreRegionSnapshot
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing region, timestamp or acknowledgement field becomes null, and a missing
 * applicationStatus becomes APPROVED; the first six fields have no default and must be present.
 */
@Serializable
data class StorePayload(
    val id: String,
    val code: String,
    val name: String,
    val contactName: String,
    val contactPhone: String,
    val setupStatus: String,
    val region: StoreRegionSnapshot? = null,
    val applicationStatus: String = "APPROVED",
    val applicationNote: String = "",
    val applicationSubmittedAt: String? = null,
    val applicationReviewedAt: String? = null,
    val approvalWelcomeAcknowledged: Boolean? = null,
)
