/*
 * Parses trimmed digits from 1 to 9999999 with no leading zero; any other input gives null.
 */
package com.zendalia.deviceinfo.ui

internal fun parseCustomerPurchaseDailyProduction(value: String): Int? =
    value.trim().takeIf { it.matches(Regex("^[1-9][0-9]{0,6}$")) }?.toIntOrNull()
