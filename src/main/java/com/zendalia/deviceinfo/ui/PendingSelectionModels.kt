/*
 * Edits pending-selection rule lists, checks a server preview before turning it into a draft, and
 * maps preview assignees to recipients. Rule lists are never changed in place: each helper returns
 * a new list that the caller must keep.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.PendingSelectionChipPayload
import com.zendalia.deviceinfo.data.network.PendingSelectionPreviewPayload
import com.zendalia.deviceinfo.data.network.PendingSelectionRecipientPayload
import com.zendalia.deviceinfo.data.network.PendingSelectionRulePayload
import com.zendalia.deviceinfo.data.network.PendingSelectionTaskPayload
import java.util.UUID

internal fun appendPendingSelectionRule(
    previous: List<PendingSelectionRulePayload>,
    rule: PendingSelectionRulePayload,
): List<PendingSelectionRulePayload> {
    // An ALL rule replaces every earlier rule, e.g. [GROUP a, TASK b] plus ALL gives just [ALL].
    if (rule.kind == "ALL") {
        return listOf(rule)
    }
    // An earlier rule with the same kind and value is dropped first, so adding it again moves it
    // to the end without a duplicate.
    return previous.filterNot { it.kind == rule.kind && it.value == rule.value } + rule
}

internal fun excludeTransferredPendingTasks(
    previous: List<PendingSelectionRulePayload>,
    keys: List<String>,
    expectedCount: Int,
): List<PendingSelectionRulePayload> {
    // Keys must be 1 to 5,000 distinct canonical UUID strings and match expectedCount, or this
    // throws; upper-case spellings fail the toString check.
    require(
        expectedCount in 1..5_000 &&
            keys.size == expectedCount &&
            keys.distinct().size == expectedCount &&
            keys.all { key -> runCatching { UUID.fromString(key).toString() == key }.getOrDefault(false) },
    ) { "当前分配结果需要重新核对" }
    val removedKeys = keys.toHashSet()
    // Old TASK rules for these keys are removed, then one TASK rule per key, in key order, is
    // appended.
    return previous.filterNot { it.kind == "TASK" && removedKeys.contains(it.value) } +
        keys.map { key -> PendingSelectionRulePayload("TASK", key, false) }
}

internal fun List<PendingSelectionTaskPayload>.withoutCommittedPendingTasks(
    keys: Set<String>,
): List<PendingSelectionTaskPayload> = filterNot { task -> keys.contains(task.taskKey) }

internal fun pendingSelectionCheckState(selected: Int, total: Int): PendingAssignmentCheckState = when {
    // A count of zero or below gives NONE, e.g. 0 of 5 or 3 of 0.
    selected <= 0 || total <= 0 -> PendingAssignmentCheckState.NONE
    selected == total -> PendingAssignmentCheckState.ALL
    else -> PendingAssignmentCheckState.PARTIAL
}

internal fun PendingSelectionPreviewPayload.selectionDraft(
    rules: List<PendingSelectionRulePayload>,
): PendingSelectionDraft {
    // Chips must be GROUP or CUSTOMER with nonblank values, and no two may share a kind and value.
    require(
        taskCount in 1..5_000 &&
            customerCount in 1..taskCount &&
            chips.all { chip ->
                chip.kind in setOf("GROUP", "CUSTOMER") &&
                    chip.value.isNotBlank() &&
                    chip.taskCount > 0 &&
                    chip.customerCount in 1..chip.taskCount
            } &&
            chips.mapTo(HashSet()) { chip -> chip.kind to chip.value }.size == chips.size,
    ) { "所选范围需要重新核对" }
    val draft = PendingSelectionDraft(rules = rules.toList(), chips = chips.toList())
    // The draft's counts must equal the preview's totals, or the call throws.
    require(draft.taskCount == taskCount && draft.customerCount == customerCount) {
        "所选范围需要重新核对"
    }
    return draft
}

/**
 * Only assignees with worked set are kept.
 */
internal fun PendingSelectionPreviewPayload.selectionRecipients(): List<PendingTaskAssignmentRecipient> = assignees
    .filter { recipient -> recipient.worked }
    .map { recipient ->
        PendingTaskAssignmentRecipient(
            userId = recipient.userId,
            name = recipient.name,
            worked = recipient.worked,
            pendingCount = recipient.pendingCount,
        )
    }
