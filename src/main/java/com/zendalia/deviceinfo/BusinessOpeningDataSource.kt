/*
 * Names three data sources, each with a lowercase name for logs.
 */
package com.zendalia.deviceinfo

internal enum class BusinessOpeningDataSource(val logName: String) {
    INVENTORY("inventory"),
    TODAY_PRICE("today_price"),
    EMPLOYEES("employees")
}
