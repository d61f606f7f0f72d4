/*
 * Pairs one inventory field's previous and current values with their difference and kind.
 */
package com.zendalia.deviceinfo.ui

data class StoreInventoryDifference(
    val field: StoreInventoryField,
    val previousValue: String?,
    val currentValue: String,
    val differenceValue: String,
    val kind: StoreInventoryDifferenceKind,
)
