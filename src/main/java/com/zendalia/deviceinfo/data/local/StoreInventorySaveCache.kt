/*
 * Defines the sync-status value for cached store inventory saves.
 */
package com.zendalia.deviceinfo.data.local

internal const val INVENTORY_SYNCED = "SYNCED"
