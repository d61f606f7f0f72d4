/*
 * A single receipt option made of a key and a name, serializable with kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeReceiptOption(
    val key: String,
    val name: String,
)
