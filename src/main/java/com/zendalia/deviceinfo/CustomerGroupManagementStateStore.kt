/*
 * Keeps group-management state per store id in memory only. Loading an unknown id returns a fresh
 * default state, and saving overwrites any earlier state.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.ui.CustomerGroupManagementState

internal class CustomerGroupManagementStateStore(context: Context) {
    private val current = LinkedHashMap<String, CustomerGroupManagementState>()

    fun load(storeId: String): CustomerGroupManagementState = current[storeId] ?: CustomerGroupManagementState()

    fun save(storeId: String, state: CustomerGroupManagementState) {
        current[storeId] = state
    }
}
