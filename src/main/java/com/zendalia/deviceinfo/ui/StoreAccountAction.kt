/*
 * Lists the account actions a store screen can offer, pairing each with the string, drawable and
 * color resource ids needed to draw it as a titled, described and tinted entry. Some entries share
 * an icon, such as DELETE_ACCOUNT and LOGOUT_ACCOUNT, so only their tint and text tell them apart.
 * Declaration order fixes each ordinal and the order of entries.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

/**
 * Every property holds an Android resource id, not a resolved value: titleRes and descriptionRes
 * are strings, iconRes is a drawable and iconColorRes is a color.
 */
enum class StoreAccountAction(
    val titleRes: Int,
    val descriptionRes: Int,
    val iconRes: Int,
    val iconColorRes: Int,
) {
    CHANGE_PASSWORD(
        titleRes = R.string.account_change_password,
        descriptionRes = R.string.account_change_password_description,
        iconRes = R.drawable.ic_management_account_security,
        iconColorRes = R.color.accent,
    ),
    CHANGE_LOGIN_ACCOUNT(
        titleRes = R.string.store_account_change_login,
        descriptionRes = R.string.store_account_change_login_description,
        iconRes = R.drawable.ic_management_account_security,
        iconColorRes = R.color.delivery_control_navy,
    ),
    CHANGE_CONTACT(
        titleRes = R.string.store_account_change_contact,
        descriptionRes = R.string.store_account_change_contact_description,
        iconRes = R.drawable.ic_customer_edit,
        iconColorRes = R.color.delivery_customer_empty_value,
    ),
    DELETE_ACCOUNT(
        titleRes = R.string.store_account_delete,
        descriptionRes = R.string.store_account_delete_description,
        iconRes = R.drawable.ic_management_logout,
        iconColorRes = R.color.action_stop,
    ),
    LOGOUT_ACCOUNT(
        titleRes = R.string.store_account_logout,
        descriptionRes = R.string.store_account_logout_description,
        iconRes = R.drawable.ic_management_logout,
        iconColorRes = R.color.accent,
    ),
}
