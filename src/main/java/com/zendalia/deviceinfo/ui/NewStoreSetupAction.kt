/*
 * Names the screen each setup-checklist entry opens; resolveNewStoreSetupAction does the mapping.
 */
package com.zendalia.deviceinfo.ui

// 新店首次建档清单页对应的动作。
internal enum class NewStoreSetupAction {
    OPEN_BASIC_SETTINGS,
    OPEN_PAYMENT_MANAGEMENT,
    OPEN_STORE_INVENTORY,
    OPEN_GROUP_SETTINGS,
    OPEN_JOB_EMPLOYEE_SETTINGS
}
