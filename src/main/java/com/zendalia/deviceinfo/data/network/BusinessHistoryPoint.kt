/*
 * Serializable history entry pairing a required source with an optional timestamp and values.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * A missing at or values decodes as null, but source must be present.
 */
@Serializable
data class BusinessHistoryPoint(
    val at: String? = null,
    val source: String,
    val values: BusinessHistoryValues? = null
)
