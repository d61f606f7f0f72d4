/*
 * Holds a store name entered for an application, trimmable before use.
 */
package com.zendalia.deviceinfo.ui

data class StoreApplicationDraft(
    val storeName: String,
) {
    fun normalized(): StoreApplicationDraft = copy(
        storeName = storeName.trim(),
    )
}
