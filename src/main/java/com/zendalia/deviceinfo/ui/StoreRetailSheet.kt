/*
 * Arithmetic for a retail sale drawn from loose weight and whole boxes: the receivable is rounded
 * half-up to cents, and opened boxes add their weight before the sale is subtracted.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal
import java.math.RoundingMode

internal fun calculateRetailReceivable(
    quantityKg: BigDecimal,
    unitPrice: BigDecimal,
): BigDecimal = quantityKg.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP)

internal fun calculateRetailLooseAfterSale(
    currentLooseKg: BigDecimal,
    quantityKg: BigDecimal,
    openedBoxes: Long,
    boxWeightKg: BigDecimal,
): BigDecimal {
    val openedWeight = boxWeightKg.multiply(BigDecimal.valueOf(openedBoxes))
    return currentLooseKg.add(openedWeight).subtract(quantityKg)
}

internal fun calculateMinimumRetailOpenedBoxes(
    currentLooseKg: BigDecimal,
    quantityKg: BigDecimal,
    boxWeightKg: BigDecimal,
): Long {
    val shortage = quantityKg.subtract(currentLooseKg)
    if (shortage.signum() <= 0) return 0
    // Rounds up so the boxes always cover the shortage, e.g. 2.5 kg short with 1 kg boxes gives 3.
    return shortage.divide(boxWeightKg, 0, RoundingMode.CEILING).longValueExact()
}
