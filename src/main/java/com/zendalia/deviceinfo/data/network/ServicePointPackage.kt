/*
 * Serializable package entry with the amount and points kept as strings; isTestAmount defaults to
 * false.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ServicePointPackage(
    val code: String,
    val amountYuan: String,
    val points: String,
    val isTestAmount: Boolean = false
)
