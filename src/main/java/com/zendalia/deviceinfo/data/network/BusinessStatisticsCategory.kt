/*
 * Serializable totals for one keyed statistics group; kilograms, income and expense stay strings
 * while counts and boxes are numeric.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessStatisticsCategory(
    val key: String,
    val count: Int,
    val boxes: Long,
    val kilograms: String,
    val emptyBoxes: Long,
    val income: String,
    val expense: String
)
