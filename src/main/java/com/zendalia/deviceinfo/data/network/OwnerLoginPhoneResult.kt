/*
 * Serializable reply saying whether the phone changed; phone is empty when absent.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class OwnerLoginPhoneResult(
    val changed: Boolean,
    val phone: String = ""
)
