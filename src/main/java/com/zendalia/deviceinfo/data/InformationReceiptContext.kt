/*
 * Value that kotlinx.serialization encodes and decodes; every field is required, since none has a
 * default.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

@Serializable
data class InformationReceiptContext(
    val sourceType: String,
    val sourceKey: String,
    val sourceVersion: Long,
    val amountModified: Boolean,
    val snapshotToken: String
)
