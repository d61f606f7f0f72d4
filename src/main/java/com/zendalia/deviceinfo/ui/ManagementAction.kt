/*
 * Enumerates every tile the management page can show. Each tile carries the three resource IDs a
 * row or grid cell needs: a label string, an icon drawable and the tint for that icon. Entries
 * hold no behaviour of their own. The list builders in ManagementPageModels pick and order subsets
 * of them, and descriptionRes adds a secondary line for some. Several entries share a drawable or
 * even a label, so code that tells actions apart must compare the enum value, not its resources.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

/**
 * The annotations let lint check that each ID is used as a string, a drawable and a colour
 * resource respectively. iconColorRes is a colour resource ID, not a colour, so it must be
 * resolved with Context.getColor before tinting, as the service-point section does for its own
 * icons.
 */
enum class ManagementAction(
    @StringRes val labelRes: Int,
    @DrawableRes val iconRes: Int,
    @ColorRes val iconColorRes: Int
) {
    /**
     * The EMPLOYEE_ entries appear in none of the three list builders; only descriptionRes handles
     * them.
     */
    EMPLOYEE_ACCOUNT(
        R.string.employee_account_title,
        R.drawable.ic_management_profile,
        R.color.accent
    ),
    EMPLOYEE_TUTORIALS(
        R.string.store_help_title,
        R.drawable.ic_receivable_book_open,
        R.color.accent
    ),
    EMPLOYEE_WORK_MONTH(
        R.string.employee_work_month,
        R.drawable.ic_navigation_calendar,
        R.color.accent
    ),
    EMPLOYEE_TASK_RECORDS(
        R.string.employee_task_records,
        R.drawable.ic_management_history,
        R.color.delivery_control_navy
    ),
    EMPLOYEE_STATISTICS(
        R.string.management_data_statistics,
        R.drawable.ic_management_chart,
        R.color.accent
    ),
    SWITCH_STORE(
        R.string.employee_access_switch,
        R.drawable.ic_customer_edit,
        R.color.accent
    ),
    /**
     * EDIT_PROFILE uses the same label as STORE_PROFILE and the same icon as SWITCH_STORE, so only
     * the enum value tells them apart.
     */
    EDIT_PROFILE(
        R.string.management_store_profile,
        R.drawable.ic_customer_edit,
        R.color.accent
    ),
    SHARE_INVITATION(
        R.string.management_share_invitation,
        R.drawable.ic_management_share_invite,
        R.color.delivery_control_navy
    ),
    TODAY_PRICE(
        R.string.management_today_price,
        R.drawable.ic_management_today_price,
        R.color.delivery_customer_estimated_value
    ),
    FUND_TRANSFER(
        R.string.management_fund_transfer,
        R.drawable.ic_management_fund_transfer,
        R.color.accent
    ),
    BUSINESS_HISTORY(
        R.string.management_business_history,
        R.drawable.ic_management_history,
        R.color.delivery_control_navy
    ),
    STORE_INVENTORY(
        R.string.management_store_inventory,
        R.drawable.ic_management_inventory,
        R.color.delivery_customer_empty_value
    ),
    OPERATING_LOSS(
        R.string.management_operating_loss,
        R.drawable.ic_management_operating_loss,
        R.color.accent
    ),
    CUSTOMER_MANAGEMENT(
        R.string.management_customer,
        R.drawable.ic_customer,
        R.color.accent
    ),
    STORE_PROFILE(
        R.string.management_store_profile,
        R.drawable.ic_store,
        R.color.delivery_customer_empty_value
    ),
    /**
     * SERVICE_POINT_VIEW_RECHARGE is in no list builder and has no description branch, so calling
     * descriptionRes on it throws.
     */
    SERVICE_POINT_VIEW_RECHARGE(
        R.string.management_service_point,
        R.drawable.ic_store,
        R.color.delivery_control_navy
    ),
    DATA_STATISTICS(
        R.string.management_store_data,
        R.drawable.ic_management_chart,
        R.color.accent
    ),
    PAYMENT_MANAGEMENT(
        R.string.management_payment_management,
        R.drawable.ic_action_store_balance,
        R.color.delivery_customer_empty_value
    ),
    JOB_SETTINGS(
        R.string.management_job_settings,
        R.drawable.ic_management_employee,
        R.color.delivery_control_navy
    ),
    INFORMATION_TEMPLATES(
        R.string.information_templates_title,
        R.drawable.ic_management_text_print,
        R.color.accent
    ),
    PERSONAL_COMMON_SETTINGS(
        R.string.personal_common_settings_title,
        R.drawable.ic_admin,
        R.color.accent
    ),
    BASIC_SETTINGS(
        R.string.management_basic_settings,
        R.drawable.ic_admin,
        R.color.accent
    ),
    TEXT_PRINT(
        R.string.management_text_print,
        R.drawable.ic_management_text_print,
        R.color.delivery_customer_estimated_value
    ),
    SOFTWARE_VERSION(
        R.string.management_software_version,
        R.drawable.ic_management_device,
        R.color.secondary_text
    ),
    HELP_FEEDBACK(
        R.string.management_help_feedback,
        R.drawable.ic_management_help,
        R.color.delivery_control_navy
    )
}
