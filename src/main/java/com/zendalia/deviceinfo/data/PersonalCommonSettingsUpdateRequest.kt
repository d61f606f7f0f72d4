/*
 * Carries remarks, the built-in keyboard flag and keyed delivery preferences, along with an
 * expected account id and version.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing preferences field becomes an empty map.
 */
@Serializable
data class PersonalCommonSettingsUpdateRequest(
    val expectedAccountId: String,
    val version: Long,
    val remarks: List<String>,
    val useBuiltInKeyboard: Boolean,
    val deliveryCollectionPreferences: Map<String, DeliveryCollectionPreference> = emptyMap(),
)
