/*
 * Serializable input for quick customer creation, naming the expected store and user, with an
 * optional initial profile.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only initialProfile has a default, null, so callers may omit it; every other field must be
 * supplied.
 */
@Serializable
data class QuickCreateInput(
    val clientRequestId: String,
    val customerType: String,
    val name: String,
    val contactName: String,
    val contactPhone: String,
    val expectedStoreId: String,
    val expectedUserId: String,
    val initialProfile: StoreCustomerUpdateRequest? = null
)
