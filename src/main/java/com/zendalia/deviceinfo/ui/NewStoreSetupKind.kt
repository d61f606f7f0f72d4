/*
 * Any new value becomes required for completion and needs both when branches.
 */
package com.zendalia.deviceinfo.ui

// 新店首次建档清单页中的配置入口。
internal enum class NewStoreSetupKind {
    BASIC_SETTINGS,
    STORE_INVENTORY,
    PAYMENT_SETTINGS,
    GROUP_SETTINGS,
    JOB_EMPLOYEE_SETTINGS
}
