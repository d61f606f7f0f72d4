/*
 * Lists the kinds a daily balance record can have, including transfers.
 */
package com.zendalia.deviceinfo.data

enum class StoreDailyBalanceRecordType {
    RETAIL,
    SHIPMENT,
    INCOME,
    EXPENSE,
    TRANSFER,
}
