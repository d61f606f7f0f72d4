/*
 * Tags values with a shared context key and checks values against the current key.
 */
package com.zendalia.deviceinfo.data

object SessionStorageScope {
    @Volatile
    var key: String = ""

    fun bind(value: String, storageKey: String = key): String =
        if (storageKey.isEmpty()) value else "$value|ctx=$storageKey"

    /**
     * Untagged values match only an empty key.
     */
    fun sameContext(value: String): Boolean =
        value.substringAfter("|ctx=", "") == key
}
