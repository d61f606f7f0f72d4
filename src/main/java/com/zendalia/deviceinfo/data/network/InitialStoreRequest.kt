/*
 * Serializable body for creating an initial store; the referral code and application location
 * default to null, so callers may leave them out.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class InitialStoreRequest(
    val storeName: String,
    val contactName: String,
    val contactPhone: String,
    val referralCode: String? = null,
    val applicationLocation: StoreApplicationLocationPayload? = null
)
