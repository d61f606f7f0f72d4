/*
 * Pure rules behind the new-store checklist: the fixed list of items to show, the screen each item
 * opens, whether opening an item alone marks it done, whether a set of finished kinds counts as
 * complete, and which status badge to show. None of these functions keep state. The caller owns
 * the set of completed kinds and passes it in.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

// 按建档清单条目决定点击后的跳转动作。
internal fun resolveNewStoreSetupAction(
    kind: NewStoreSetupKind
): NewStoreSetupAction {
    // The when has no else branch, so a new kind fails to compile until it is mapped here.
    return when (kind) {
        NewStoreSetupKind.BASIC_SETTINGS -> NewStoreSetupAction.OPEN_BASIC_SETTINGS
        NewStoreSetupKind.PAYMENT_SETTINGS -> NewStoreSetupAction.OPEN_PAYMENT_MANAGEMENT
        NewStoreSetupKind.STORE_INVENTORY -> NewStoreSetupAction.OPEN_STORE_INVENTORY
        NewStoreSetupKind.GROUP_SETTINGS -> NewStoreSetupAction.OPEN_GROUP_SETTINGS
        NewStoreSetupKind.JOB_EMPLOYEE_SETTINGS -> NewStoreSetupAction.OPEN_JOB_EMPLOYEE_SETTINGS
    }
}

// 分组和员工入口只要打开就算完成。
internal fun completesNewStoreSetupOnOpen(
    kind: NewStoreSetupKind
): Boolean {
    // The other kinds stay incomplete when opened, so the caller must mark them done another way.
    return when (kind) {
        NewStoreSetupKind.GROUP_SETTINGS,
        NewStoreSetupKind.JOB_EMPLOYEE_SETTINGS -> true
        NewStoreSetupKind.BASIC_SETTINGS,
        NewStoreSetupKind.PAYMENT_SETTINGS,
        NewStoreSetupKind.STORE_INVENTORY -> false
    }
}

// 收款设置不计入全部完成的判断。
internal fun areAllNewStoreSetupKindsCompleted(
    completedKinds: Set<NewStoreSetupKind>
): Boolean {
    // Example: {BASIC_SETTINGS, STORE_INVENTORY, GROUP_SETTINGS, JOB_EMPLOYEE_SETTINGS} returns
    // true. Dropping any one of them returns false, and PAYMENT_SETTINGS changes nothing. An empty
    // set returns false.
    val requiredKinds = NewStoreSetupKind.entries.filterNot { kind ->
        kind == NewStoreSetupKind.PAYMENT_SETTINGS
    }
    return requiredKinds.all { kind -> kind in completedKinds }
}

internal fun resolveNewStoreSetupItems(): List<NewStoreSetupItem> {
    // List order is the on-screen order and matches the enum's declaration order, with each kind
    // appearing once.
    return listOf(
        NewStoreSetupItem(
            kind = NewStoreSetupKind.BASIC_SETTINGS,
            titleRes = R.string.management_basic_settings,
            iconRes = R.drawable.ic_admin,
            iconColorRes = R.color.accent
        ),
        NewStoreSetupItem(
            kind = NewStoreSetupKind.STORE_INVENTORY,
            titleRes = R.string.management_store_inventory,
            iconRes = R.drawable.ic_management_inventory,
            iconColorRes = R.color.action_replenishment_adjustment
        ),
        NewStoreSetupItem(
            kind = NewStoreSetupKind.PAYMENT_SETTINGS,
            titleRes = R.string.store_new_setup_payment_settings,
            iconRes = R.drawable.ic_payment_qr_code,
            iconColorRes = R.color.payment_tag_qr_text
        ),
        NewStoreSetupItem(
            kind = NewStoreSetupKind.GROUP_SETTINGS,
            titleRes = R.string.store_new_setup_group_settings,
            iconRes = R.drawable.ic_customer_group_tag,
            iconColorRes = R.color.delivery_customer_empty_value
        ),
        NewStoreSetupItem(
            kind = NewStoreSetupKind.JOB_EMPLOYEE_SETTINGS,
            titleRes = R.string.store_new_setup_job_employee_settings,
            iconRes = R.drawable.ic_management_employee,
            iconColorRes = R.color.action_stop
        )
    )
}

// 新店建档清单当前只有“已设置/未设置”两个明确状态。
internal fun resolveNewStoreSetupStatus(
    isCompleted: Boolean
): NewStoreSetupStatus {
    return if (isCompleted) {
        NewStoreSetupStatus.COMPLETED
    } else {
        NewStoreSetupStatus.NOT_SET
    }
}
