/*
 * Splits closing records that have a nonzero amount difference into those handled as LEDGER and
 * all others. It also sums a list's handover changes into separate increase and decrease totals,
 * which the variance view uses to build its sections.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.DeliveryClosingCustomerData
import java.math.BigDecimal

internal data class DeliveryClosingVarianceSummary(
    val booked: List<DeliveryClosingCustomerData>,
    val unbooked: List<DeliveryClosingCustomerData>
) {
    val count: Int get() = booked.size + unbooked.size

    companion object {
        fun from(records: List<DeliveryClosingCustomerData>): DeliveryClosingVarianceSummary {
            // Zero differences of any scale, such as 0.00, are dropped because signum ignores
            // scale.
            val nonZero = records.filter { it.amountDifference.signum() != 0 }
            return DeliveryClosingVarianceSummary(
                booked = nonZero.filter { it.amountHandling == "LEDGER" },
                unbooked = nonZero.filter { it.amountHandling != "LEDGER" }
            )
        }
    }
}

internal fun DeliveryClosingCustomerData.handoverAmountChange(): BigDecimal =
    amountDifference.negate()

internal fun List<DeliveryClosingCustomerData>.handoverVarianceTotals(): Pair<BigDecimal, BigDecimal> =
    fold(BigDecimal.ZERO to BigDecimal.ZERO) { (increase, decrease), data ->
        val change = data.handoverAmountChange()
        // Each change adds to one side only: a change of −3 adds 3 to decrease, and +2 adds 2 to
        // increase.
        increase + change.max(BigDecimal.ZERO) to decrease + (-change).max(BigDecimal.ZERO)
    }
