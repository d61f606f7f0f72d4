/*
 * Sync states for basic settings, where SYNCED is the only state.
 */
package com.zendalia.deviceinfo.data

enum class BasicSettingsSyncStatus {
    SYNCED,
}
