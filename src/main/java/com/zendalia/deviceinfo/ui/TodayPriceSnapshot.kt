/*
 * Immutable map from TodayPriceField to string, read only through valueFor.
 */
package com.zendalia.deviceinfo.ui

internal data class TodayPriceSnapshot(
    private val values: Map<TodayPriceField, String>
) {
    /**
     * A field missing from the map yields an empty string, never null.
     */
    fun valueFor(field: TodayPriceField): String = values[field].orEmpty()
}
