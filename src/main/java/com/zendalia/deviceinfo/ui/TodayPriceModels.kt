/*
 * Checks, tidies and collects the daily price inputs. Call validateTodayPriceValue before
 * normalizeTodayPriceValue, because normalizing text that has not been checked can throw.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

// Up to seven integer digits, optionally followed by one or two decimal places.
private val TODAY_PRICE_PATTERN = Regex("^\\d{1,7}(?:\\.\\d{1,2})?$")

internal fun resolveTodayPriceFields(): List<TodayPriceField> = TodayPriceField.entries.toList()

internal fun validateTodayPriceValue(value: String): TodayPriceValueError? {
    val normalized = value.trim()
    if (normalized.isEmpty()) return TodayPriceValueError.REQUIRED
    val numeric = normalized.toBigDecimalOrNull()
    // Both checks are needed: "1e3" parses as a number but fails the pattern, and "0.00" matches
    // the pattern but is not above zero.
    return if (!TODAY_PRICE_PATTERN.matches(normalized) || numeric == null || numeric <= BigDecimal.ZERO) {
        TodayPriceValueError.INVALID
    } else {
        null
    }
}

/**
 * Drops trailing zeros without scientific notation, so "12.50" becomes "12.5" and "100" stays
 * "100" instead of "1E+2".
 */
internal fun normalizeTodayPriceValue(value: String): String =
    value.trim().toBigDecimal().stripTrailingZeros().toPlainString()

/**
 * Every field gets an entry, and fields missing from values map to an empty string.
 */
internal fun createTodayPriceSnapshot(values: Map<TodayPriceField, String>): TodayPriceSnapshot =
    TodayPriceSnapshot(resolveTodayPriceFields().associateWith { values[it].orEmpty() })
