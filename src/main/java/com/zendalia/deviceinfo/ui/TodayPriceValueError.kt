/*
 * Names the two error kinds a today-price value can have: REQUIRED or INVALID.
 */
package com.zendalia.deviceinfo.ui

enum class TodayPriceValueError {
    REQUIRED,
    INVALID
}
