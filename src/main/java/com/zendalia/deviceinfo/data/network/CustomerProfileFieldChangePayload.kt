/*
 * Serializable record of one field's label with its before and after values.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Both image URL properties have defaults, so input that lacks those keys still deserializes.
 */
@Serializable
data class CustomerProfileFieldChangePayload(
    val field: String,
    val label: String,
    val beforeValue: String,
    val afterValue: String,
    val beforeImageUrl: String = "",
    val afterImageUrl: String = ""
)
