/*
 * Sums of the temporary incomes and expenses recorded on one purchase run.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

internal data class PurchaseTaskTemporaryBalanceTotals(
    val income: BigDecimal,
    val expense: BigDecimal,
)
