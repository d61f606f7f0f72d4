/*
 * Serializable record of goods and empty counts plus cash.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Cash travels as a string while the counts are integers.
 */
@Serializable
data class RecoveryAmountsPayload(
    val goods: Int,
    val empty: Int,
    val cash: String,
)
