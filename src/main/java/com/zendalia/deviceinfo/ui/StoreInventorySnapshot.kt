/*
 * Immutable map from StoreInventoryField to the entered text, read only through valueFor.
 */
package com.zendalia.deviceinfo.ui

data class StoreInventorySnapshot(
    private val values: Map<StoreInventoryField, String>
) {
    /**
     * A field missing from the map yields an empty string, never null.
     */
    fun valueFor(field: StoreInventoryField): String = values[field].orEmpty()
}
