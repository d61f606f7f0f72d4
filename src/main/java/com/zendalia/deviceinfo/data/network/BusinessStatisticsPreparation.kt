/*
 * Carries goods and empty box counts plus a cash amount as text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Serialization maps each property by name; cashAmount stays a string, never parsed.
 */
@Serializable
data class BusinessStatisticsPreparation(
    val goodsBoxes: Int,
    val emptyBoxes: Int,
    val cashAmount: String
)
