/*
 * Validates, normalizes and compares inventory values entered per field, with each field's input
 * kind choosing the pattern and the number format. Validate before normalizing, because the
 * BigInteger and BigDecimal parsers throw on text the patterns reject. Snapshots hold a string for
 * every field, and totals and comparisons read those strings by walking the field list.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal
import java.math.BigInteger

private const val MAX_SHEET_HEIGHT_PERCENT = 88

/**
 * Quantities are 1 to 7 digits and weights allow up to 2 decimals; balances allow 9 integer
 * digits. No sign or grouping is accepted.
 */
private val QUANTITY_PATTERN = Regex("^\\d{1,7}$")
private val WEIGHT_PATTERN = Regex("^\\d{1,7}(?:\\.\\d{1,2})?$")
private val BALANCE_PATTERN = Regex("^\\d{1,9}(?:\\.\\d{1,2})?$")

internal fun resolveStoreInventoryFields(): List<StoreInventoryField> = StoreInventoryField.entries.toList()

internal fun validateStoreInventoryValue(field: StoreInventoryField, value: String): StoreInventoryValueError? {
    val normalizedValue = value.trim()
    // Blank or whitespace-only input is reported as required before any pattern is tried.
    if (normalizedValue.isEmpty()) return StoreInventoryValueError.REQUIRED

    return when (field.inputKind) {
        StoreInventoryInputKind.QUANTITY -> {
            if (normalizedValue.matches(QUANTITY_PATTERN)) {
                null
            } else {
                StoreInventoryValueError.INVALID_QUANTITY
            }
        }
        StoreInventoryInputKind.WEIGHT -> {
            if (normalizedValue.matches(WEIGHT_PATTERN)) {
                null
            } else {
                StoreInventoryValueError.INVALID_WEIGHT
            }
        }
        StoreInventoryInputKind.BALANCE -> {
            if (normalizedValue.matches(BALANCE_PATTERN)) {
                null
            } else {
                StoreInventoryValueError.INVALID_BALANCE
            }
        }
    }
}

internal fun normalizeStoreInventoryValue(field: StoreInventoryField, value: String): String {
    return when (field.inputKind) {
        // Leading zeros drop out, so "007" becomes "7". Decimals lose trailing zeros, so "12.50"
        // becomes "12.5" and "10.00" becomes "10".
        StoreInventoryInputKind.QUANTITY -> BigInteger(value.trim()).toString()
        StoreInventoryInputKind.WEIGHT -> BigDecimal(value.trim()).stripTrailingZeros().toPlainString()
        StoreInventoryInputKind.BALANCE -> BigDecimal(value.trim()).stripTrailingZeros().toPlainString()
    }
}

/**
 * Fields missing from the map are stored as empty strings, so the snapshot always covers every
 * field.
 */
internal fun createStoreInventorySnapshot(values: Map<StoreInventoryField, String>): StoreInventorySnapshot {
    return StoreInventorySnapshot(
        resolveStoreInventoryFields().associateWith { field -> values[field].orEmpty() }
    )
}

/**
 * Empty or unparseable balance values count as zero instead of failing the sum.
 */
internal fun calculateStoreInventoryFundsTotal(snapshot: StoreInventorySnapshot): BigDecimal =
    resolveStoreInventoryFields()
        .filter { it.inputKind == StoreInventoryInputKind.BALANCE }
        .fold(BigDecimal.ZERO) { total, field ->
            total + (snapshot.valueFor(field).toBigDecimalOrNull() ?: BigDecimal.ZERO)
        }

internal fun compareStoreInventorySnapshots(
    currentSnapshot: StoreInventorySnapshot,
    previousSnapshot: StoreInventorySnapshot?
): List<StoreInventoryDifference> =
    resolveStoreInventoryFields().map { field ->
        val currentValue = currentSnapshot.valueFor(field)
        // With no previous snapshot, every field is a first record and its delta is the current
        // value unchanged.
        val previousValue = previousSnapshot?.valueFor(field)
        if (previousValue == null) {
            StoreInventoryDifference(
                field = field,
                previousValue = null,
                currentValue = currentValue,
                kind = StoreInventoryDifferenceKind.FIRST_RECORD,
                differenceValue = currentValue
            )
        } else {
            // Both strings must parse as decimals, because empty text makes BigDecimal throw.
            // Example: 12.5 now and 15 before give -2.5, so the direction is LESS and the
            // magnitude is 2.5.
            val signedDelta = BigDecimal(currentValue) - BigDecimal(previousValue)
            StoreInventoryDifference(
                field = field,
                previousValue = previousValue,
                currentValue = currentValue,
                kind = when {
                    signedDelta.signum() > 0 -> StoreInventoryDifferenceKind.MORE
                    signedDelta.signum() < 0 -> StoreInventoryDifferenceKind.LESS
                    else -> StoreInventoryDifferenceKind.UNCHANGED
                },
                differenceValue = normalizeDifferenceMagnitude(field, signedDelta.abs())
            )
        }
    }

private fun normalizeDifferenceMagnitude(field: StoreInventoryField, value: BigDecimal): String =
    when (field.inputKind) {
        // toBigIntegerExact turns a whole delta such as 3 into "3" and throws if any fraction
        // remains.
        StoreInventoryInputKind.QUANTITY -> value.toBigIntegerExact().toString()
        StoreInventoryInputKind.WEIGHT -> value.stripTrailingZeros().toPlainString()
        StoreInventoryInputKind.BALANCE -> value.stripTrailingZeros().toPlainString()
    }

/**
 * 底部面板实际高度按内容自然收敛，上限为可用高度的固定比例。
 */
internal fun resolveAdaptiveBottomSheetHeight(contentHeight: Int, availableHeight: Int): Int {
    val safeContentHeight = contentHeight.coerceAtLeast(0)
    val safeAvailableHeight = availableHeight.coerceAtLeast(0)
    // Negative inputs clamp to zero. With 1000 available the cap is 880, so content of 1200 yields
    // 880 and content of 500 stays 500.
    return safeContentHeight.coerceAtMost(safeAvailableHeight * MAX_SHEET_HEIGHT_PERCENT / 100)
}
