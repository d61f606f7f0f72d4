/*
 * Formats a money amount as a plain, non-scientific string rounded half-up to two decimals, e.g.
 * 1.005 becomes "1.01".
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal
import java.math.RoundingMode

internal fun BigDecimal.toPurchaseMoneyText(): String =
    setScale(2, RoundingMode.HALF_UP).toPlainString()
