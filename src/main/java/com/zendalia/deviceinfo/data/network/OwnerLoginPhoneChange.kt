/*
 * Serializable request to change a store's login phone from expectedPhone to newPhone; password
 * and oldVerificationToken default to empty strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class OwnerLoginPhoneChange(
    val storeId: String,
    val expectedPhone: String,
    val newPhone: String,
    val mode: String,
    val clientRequestId: String,
    val password: String = "",
    val oldVerificationToken: String = ""
)
