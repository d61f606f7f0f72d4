/*
 * Holds one reminder's key, kind, text, color and action label.
 */
package com.zendalia.deviceinfo.ui

data class StoreReminder(val key: String, val kind: String, val text: String, val action: String = "查看", val color: String)
