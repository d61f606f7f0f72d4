package com.zendalia.deviceinfo

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecoveryDraftTest {
    // The delivery page says 10 boxes, 3 empties and 12.50 in cash are left on the vehicle.
    private val baseline = RecoveryRemaining(10, 3, BigDecimal("12.50"))

    @Test
    fun missingGoodsAndExtraCashAreListedAgainstTheRecords() {
        assertEquals(
            "货物少 2 箱 · 金额多 5.00 元",
            RecoveryDraft("8", "3", "17.5").difference(baseline),
        )
        assertEquals("与送货页面剩余一致", baseline.draft().difference(baseline))
    }

    @Test
    fun countsAndMoneyThatCannotBeRecordedStopTheAnalysis() {
        // A part box, a negative count and a third decimal place are all refused.
        assertNull(RecoveryDraft("1.5", "3", "12").values())
        assertNull(RecoveryDraft("8", "-1", "12").values())
        assertNull(RecoveryDraft("8", "3", "12.505").values())
        assertEquals("数量请输入非负整数，金额最多保留两位小数", RecoveryDraft("8", "", "12").difference(baseline))
    }
}
