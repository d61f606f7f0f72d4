/*
 * A serializable payment method entry whose serverKey and enabled fields fall back to defaults
 * when absent.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

@Serializable
data class OtherPaymentMethod(
    val id: Long,
    val name: String,
    val content: String,
    val serverKey: String = "",
    val enabled: Boolean = true
)
