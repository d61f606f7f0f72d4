/*
 * Defines the sync-status value that marks cached basic settings as synced.
 */
package com.zendalia.deviceinfo.data.local

internal const val BASIC_SETTINGS_SYNCED = "SYNCED"
