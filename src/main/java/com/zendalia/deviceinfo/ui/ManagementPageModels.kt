/*
 * Builds the fixed, ordered groups of management actions the page shows (quick actions, settings
 * and support) and supplies the secondary description line for list rows. Every settings and
 * support action has a description, but no quick action does. Callers must therefore only call
 * descriptionRes on rows from the settings or support groups.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

/**
 * Quick actions have no case in descriptionRes. For example, FUND_TRANSFER.descriptionRes()
 * reaches the else branch and throws, so these tiles must be rendered without a description line.
 */
fun createManagementQuickActions(): List<ManagementAction> {
    return listOf(
        ManagementAction.FUND_TRANSFER,
        ManagementAction.TODAY_PRICE,
        ManagementAction.BUSINESS_HISTORY,
        ManagementAction.DATA_STATISTICS
    )
}

fun createManagementSettingActions(): List<ManagementAction> {
    return listOf(
        ManagementAction.BASIC_SETTINGS,
        ManagementAction.PERSONAL_COMMON_SETTINGS,
        ManagementAction.STORE_INVENTORY,
        ManagementAction.OPERATING_LOSS,
        ManagementAction.PAYMENT_MANAGEMENT,
        ManagementAction.JOB_SETTINGS,
        ManagementAction.INFORMATION_TEMPLATES,
        ManagementAction.TEXT_PRINT
    )
}

fun createManagementSupportActions(): List<ManagementAction> {
    return listOf(
        ManagementAction.SHARE_INVITATION,
        ManagementAction.SOFTWARE_VERSION,
        ManagementAction.HELP_FEEDBACK
    )
}

/** 管理列表操作的辅助说明文字资源；其他操作没有说明。 */
@StringRes
fun ManagementAction.descriptionRes(): Int {
    // Any action without a branch, such as TODAY_PRICE or CUSTOMER_MANAGEMENT, falls to error and
    // throws IllegalStateException rather than returning a placeholder ID.
    return when (this) {
        ManagementAction.OPERATING_LOSS -> R.string.management_operating_loss_description
        ManagementAction.STORE_INVENTORY -> R.string.management_inventory_description
        ManagementAction.SHARE_INVITATION -> R.string.management_share_invitation_description
        ManagementAction.EMPLOYEE_ACCOUNT -> R.string.employee_account_title
        ManagementAction.EMPLOYEE_TUTORIALS -> R.string.management_tutorial_description
        ManagementAction.EMPLOYEE_WORK_MONTH -> R.string.employee_work_month_description
        ManagementAction.EMPLOYEE_TASK_RECORDS -> R.string.employee_task_records_description
        ManagementAction.EMPLOYEE_STATISTICS -> R.string.employee_statistics_description
        ManagementAction.SWITCH_STORE -> R.string.employee_access_switch_description
        ManagementAction.PAYMENT_MANAGEMENT -> R.string.management_payment_description
        ManagementAction.INFORMATION_TEMPLATES ->
            R.string.information_templates_description
        ManagementAction.JOB_SETTINGS -> R.string.management_job_settings_description
        ManagementAction.PERSONAL_COMMON_SETTINGS ->
            R.string.personal_common_settings_description
        ManagementAction.BASIC_SETTINGS -> R.string.management_basic_description
        ManagementAction.TEXT_PRINT -> R.string.management_text_print_description
        ManagementAction.SOFTWARE_VERSION -> R.string.management_software_version_description
        ManagementAction.HELP_FEEDBACK -> R.string.management_help_description
        else -> error("只有管理列表操作提供辅助说明")
    }
}
