/*
 * Enumerates inventory sync states, where SYNCED is the only value defined.
 */
package com.zendalia.deviceinfo.data

enum class InventorySyncStatus {
    SYNCED,
}
