package com.zendalia.deviceinfo.ui

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeliveryCombinedCollectionStateTest {
    @Test
    fun aCombinedCollectionSplitsTheAmountBetweenTwoChannelsThatAddUp() {
        val custom = "0b7d2c7e-5f51-4d43-9a8e-2f0c3c5c1a11"
        val state = DeliveryCombinedCollectionState(BigDecimal("100"), listOf("CASH", custom))
        state.update(0, "30.5")
        // The second amount is what remains of the total.
        assertEquals("69.50", state.amounts[1])
        val choice = requireNotNull(state.choice())
        assertEquals(DeliveryCollectionMethod.COMBINED, choice.method)
        assertEquals(
            listOf(Triple("CASH", "30.50", ""), Triple("OTHER", "69.50", custom)),
            choice.parts.map { Triple(it.methodType, it.amount, it.paymentMethodKey) },
        )
        // An edited second amount that no longer adds up to the total gives no choice.
        state.update(1, "60")
        assertNull(state.choice())
    }
}
