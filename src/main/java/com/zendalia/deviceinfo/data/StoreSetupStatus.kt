/*
 * Two-state setup flag: a store either still needs setup or is ready.
 */
package com.zendalia.deviceinfo.data

enum class StoreSetupStatus {
    SETUP_REQUIRED,
    READY
}
