/*
 * Copies a map's entries into a list of key-value pairs in iteration order.
 */
package com.zendalia.deviceinfo

internal fun <K, V> snapshotOnlineRefreshBindings(bindings: Map<K, V>): List<Pair<K, V>> =
    buildList {
        for (entry in bindings.entries) {
            add(entry.key to entry.value)
        }
    }
