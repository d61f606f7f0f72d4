/*
 * Reads one field, or the fund total, out of the store's current inventory values for display;
 * null means nothing is recorded (or a balance cannot be read), which the views show as pending.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreInventoryValuesData

internal fun currentInventoryValue(values: StoreInventoryValuesData?, field: StoreInventoryField): String? =
    values?.let { resolveBusinessOpeningInventoryValue(it, field) }

internal fun currentInventoryBalanceTotal(values: StoreInventoryValuesData?): String? =
    values?.let { runCatching { calculateBusinessOpeningBalanceTotal(it) }.getOrNull() }
