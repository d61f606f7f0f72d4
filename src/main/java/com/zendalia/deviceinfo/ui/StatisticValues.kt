/*
 * Formats statistic counts and decimals for display, and shows null, unparsable and zero values
 * alike as the pending text. The Context helpers feed the normalized value into a format string
 * resource. The plain functions do the null and zero filtering and the decimal cleanup that the
 * helpers rely on.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

internal fun Context.statisticCount(value: Long?, @StringRes formatRes: Int): String =
    nonZeroStatisticCount(value)?.let { getString(formatRes, it) }
        ?: getString(R.string.statistics_value_pending)

internal fun Context.statisticDecimal(value: String?, @StringRes formatRes: Int): String =
    normalizedNonZeroStatisticDecimal(value)?.let { getString(formatRes, it) }
        ?: getString(R.string.statistics_value_pending)

internal fun Context.statisticDecimal(value: BigDecimal?, @StringRes formatRes: Int): String =
    normalizedNonZeroStatisticDecimal(value)?.let { getString(formatRes, it) }
        ?: getString(R.string.statistics_value_pending)

/**
 * Zero becomes null, so a zero count shows the pending text rather than 0.
 */
internal fun nonZeroStatisticCount(value: Long?): Long? = value?.takeIf { it != 0L }

/**
 * Unparsable text becomes null instead of throwing.
 */
internal fun normalizedNonZeroStatisticDecimal(value: String?): String? =
    value?.toBigDecimalOrNull()?.let(::normalizedNonZeroStatisticDecimal)

internal fun normalizedNonZeroStatisticDecimal(value: BigDecimal?): String? =
    value
        ?.takeUnless { it.compareTo(BigDecimal.ZERO) == 0 }
        ?.stripTrailingZeros()
        ?.toPlainString()
