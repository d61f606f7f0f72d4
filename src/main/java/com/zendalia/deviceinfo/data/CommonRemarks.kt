/*
 * Serializable remarks for one user and store; checked returns the same object only if it matches
 * both and all items pass its limits.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

@Serializable
data class CommonRemarks(
    val userId: String,
    val storeId: String,
    val canManage: Boolean,
    val items: List<CommonRemark> = emptyList(),
    val legacyRemarks: List<String> = emptyList(),
) {
    /**
     * Texts keep item order, and a repeated text appears once, at its first position.
     */
    val quickTexts: List<String>
        get() = items.map { it.text }.distinct()

    fun checked(
        user: String,
        store: String,
    ): CommonRemarks {
        check(userId == user && storeId == store) { "账号或店铺已变化，请重新打开常用设置" }
        // At most 60 items, with unique ids: ids a, b, a give 2 distinct for 3 items, so the check
        // throws.
        check(items.size <= 60 && items.map { it.id }.distinct().size == items.size)
        items.forEach { item ->
            check(
                item.version > 0 &&
                    item.text.isNotBlank() &&
                    item.text.codePointCount(0, item.text.length) <= 300,
            )
        }
        return this
    }
}
