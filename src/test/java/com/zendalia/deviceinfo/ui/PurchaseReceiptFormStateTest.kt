/*
 * Checks the purchase receipt form's arithmetic for one customer context: the entries it suggests
 * and the goods amount, then which decisions a deviation from the suggestion calls for.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PurchaseReceiptFormStateTest {
    // 10 boxes released, 20 prepaid, today's price 10 plus a fluctuation of 2 for this customer.
    private val state = PurchaseReceiptFormState(
        PurchaseReceiptFormContext(
            releasedEmptyBoxes = 10,
            prepaymentAmount = BigDecimal("20"),
            todayPurchasePrice = BigDecimal("10"),
            customerPriceFluctuation = BigDecimal("2"),
            carriedGoodsBoxes = 0,
            carriedEmptyBoxes = 0,
            carriedCashAmount = BigDecimal("100"),
        ),
    )

    @Test
    fun receivingWhatWasReleasedAtTheSuggestedPaymentNeedsNoReview() {
        // Received equals the 10 released, 0 empty boxes returned, and payment equals the 100
        // carried cash.
        assertEquals(Triple("10", "0", "100"), state.initialValues())
        val evaluation = state.evaluate(10, 0, BigDecimal("100"))
        // 10 boxes × (10 + 2) = 120, and 120 − 20 prepaid gives the suggested 100. compareTo is
        // used because BigDecimal equals also compares scale.
        assertEquals(0, BigDecimal("120").compareTo(evaluation.goodsAmount))
        assertFalse(evaluation.requiresReview)
    }

    @Test
    fun oneEmptyBoxNotReturnedAsksForAnEmptyBoxDecisionOnly() {
        // 8 received suggests 2 returned and 12 × 8 − 20 = 76 paid; only 1 comes back.
        assertEquals(PurchaseReceiptLinkedValues("2", "76"), state.onReceivedBoxesChanged("8"))
        val evaluation = state.evaluate(8, 1, BigDecimal("76"))
        // 2 returns suggested − 1 returned = 1.
        assertEquals(1L, evaluation.emptyBoxDifference)
        assertTrue(evaluation.requiresEmptyBoxDecision)
        // The 76 paid matches the suggestion, so only the box count needs a decision.
        assertFalse(evaluation.requiresAmountDecision)
        assertTrue(evaluation.requiresReview)
    }
}
