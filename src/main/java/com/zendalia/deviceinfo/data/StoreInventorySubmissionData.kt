/*
 * Carries the inventory values and remark being submitted, with no id or sync state.
 */
package com.zendalia.deviceinfo.data

data class StoreInventorySubmissionData(
    val values: StoreInventoryValuesData,
    val remark: String,
)
