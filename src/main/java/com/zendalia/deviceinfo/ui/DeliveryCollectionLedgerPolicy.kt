/*
 * Decides whether a store employee may record a delivery collection to the ledger, and shapes the
 * offered methods, action title and labels around a Boolean allowLedger flag. The access check
 * compares both the given payload and its live context, when present, against the store.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload

internal fun canRecordDeliveryCollectionLedger(
    access: EmployeeAccessPayload?,
    storeId: String,
): Boolean {
    if (storeId.isBlank() || access == null) return false
    // Without a live context the payload is checked against itself, so both halves of the check
    // then test the same object.
    val live = access.liveAccessContext ?: access
    return access.isAllowed
        && !access.taskContinuation
        && access.storeId == storeId
        && live.storeId == storeId
        && live.isAllowed
        && !live.taskContinuation
        && (live.isOwner || live.arrived)
        && live.hasLive("PAYMENT_MANAGEMENT")
}

internal fun deliveryCollectionMethods(
    allowLedger: Boolean,
): List<DeliveryCollectionMethod> =
    DeliveryCollectionMethod.entries.filter {
        // COMBINED and OTHER are never offered, and LEDGER only when allowLedger is true.
        it !in setOf(
            DeliveryCollectionMethod.COMBINED,
            DeliveryCollectionMethod.OTHER,
        ) && (allowLedger || it != DeliveryCollectionMethod.LEDGER)
    }

internal fun deliveryCollectionActionTitle(
    allowLedger: Boolean,
    combined: Boolean = false,
): String = if (allowLedger && !combined) "处理应收" else "确认收款"

internal fun collectionMethodDisplayLabel(key: String, label: String): String =
    when (key) {
        "LEDGER" -> "记入欠账"
        "OTHER" -> "其他已收"
        else -> label
    }
