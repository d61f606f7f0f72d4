/*
 * Holds the text of a single collected amount and parses it. Every update path, including
 * restoring a draft's paymentAmount, writes the same field, so mainText always mirrors it.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryRevisionDraftPayload
import java.math.BigDecimal

internal class DeliveryCollectionAmountState {
    var singleAmountText: String = ""
        private set

    val mainText: String get() = singleAmountText
    /**
     * The amount is invalid when the text fails the pattern, for example when it is empty, "1.234"
     * or "-5"; "12." passes and parses as 12.
     */
    val mainInvalid: Boolean get() = amount() == null

    fun reset(value: String) {
        singleAmountText = value
    }

    fun restore(value: DeliveryRevisionDraftPayload) {
        singleAmountText = value.paymentAmount
    }

    fun updateSingleAmount(value: String) {
        singleAmountText = value
    }

    fun updateMain(value: String) {
        singleAmountText = value
    }

    // Up to nine integer digits and at most two decimal places.
    fun amount(): BigDecimal? =
        singleAmountText.takeIf { Regex("""[0-9]{1,9}(?:\.[0-9]{0,2})?""").matches(it) }?.toBigDecimalOrNull()
}
