/*
 * Holds a serializable order of collection options and a disabled subset, and checks that both
 * lists are well formed.
 */
package com.zendalia.deviceinfo.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryCollectionPreference(
    val order: List<String> = emptyList(),
    val disabledOptions: List<String> = emptyList()
) {
    // CASH and LEDGER may never be disabled; every entry must be a built-in option or a UUID.
    fun valid(): Boolean {
        val builtIns = setOf("CASH", "LEDGER", "WECHAT", "ALIPAY", "OTHER", "COMBINED")
        if (disabledOptions.any { it in setOf("CASH", "LEDGER") }) return false
        // Each list must hold at most 38 entries with no duplicates; empty lists pass.
        return listOf(order, disabledOptions).all { list ->
            list.size <= 38 && list.distinct().size == list.size && list.all {
                // UUID.fromString throws on malformed text, so runCatching turns a parse failure
                // into a rejected entry.
                it in builtIns || runCatching { UUID.fromString(it) }.isSuccess
            }
        }
    }
}
