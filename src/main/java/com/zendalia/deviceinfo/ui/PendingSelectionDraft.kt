/*
 * Immutable selection draft whose task and customer totals are derived from its chips. Removing a
 * chip returns a copy with an exclusion rule appended and that chip dropped.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.PendingSelectionChipPayload
import com.zendalia.deviceinfo.data.network.PendingSelectionRulePayload

internal data class PendingSelectionDraft(
    val rules: List<PendingSelectionRulePayload>,
    val chips: List<PendingSelectionChipPayload>,
) {
    /**
     * Both totals are recomputed from chips on every read, so they always match the current chip
     * list.
     */
    val taskCount: Int get() = chips.sumOf { it.taskCount }
    val customerCount: Int get() = chips.sumOf { it.customerCount }

    /** 移除标签：追加对应的排除规则，并从标签栏删除该标签。 */
    fun remove(chip: PendingSelectionChipPayload): PendingSelectionDraft {
        // Chips match by kind and value; if nothing matches, the same instance is returned and no
        // rule is added.
        if (chips.none { it.kind == chip.kind && it.value == chip.value }) return this
        return copy(
            rules = appendPendingSelectionRule(
                rules,
                PendingSelectionRulePayload(
                    kind = chip.kind,
                    value = chip.value,
                    selected = false,
                ),
            ),
            chips = chips.filterNot { it.kind == chip.kind && it.value == chip.value },
        )
    }
}
