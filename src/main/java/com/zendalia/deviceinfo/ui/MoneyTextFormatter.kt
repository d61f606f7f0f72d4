/*
 * Formats an amount with two decimals, rounding half up, so 1.005 gives "1.01".
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal
import java.math.RoundingMode

internal fun BigDecimal.toMoneyText(): String {
    return setScale(2, RoundingMode.HALF_UP).toPlainString()
}
