/*
 * Money text of the customer cards and the quick collection: two decimals, rounded half up, with
 * thousands separators, such as 1234.5 giving "1,234.50". The sign is kept; callers that show a
 * direction pass the absolute value.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal fun BigDecimal.formatCustomerMoney(): String =
    DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.ROOT)).apply {
        roundingMode = RoundingMode.HALF_UP
    }.format(this)

internal fun BigDecimal.collectionMoney(): String = formatCustomerMoney()

/** The same text for callers that pass the amount instead of using it as receiver. */
@JvmName("collectionMoneyOf")
internal fun collectionMoney(value: BigDecimal): String = value.collectionMoney()
