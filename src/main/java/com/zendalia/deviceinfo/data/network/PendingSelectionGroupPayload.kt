/*
 * A serializable record holding one group's key, name and six task and customer counts, with no
 * logic.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names as the encoded field names, so renaming one
 * changes the wire format.
 */
@Serializable
data class PendingSelectionGroupPayload(
    val groupKey: String,
    val name: String,
    val taskCount: Int,
    val customerCount: Int,
    val matchedTaskCount: Int,
    val selectedTaskCount: Int,
    val selectedMatchedTaskCount: Int,
    val selectedMatchedCustomerCount: Int
)
