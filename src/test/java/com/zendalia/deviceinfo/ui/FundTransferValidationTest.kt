/*
 * Checks fundTransferValidation against one balance snapshot: null means the transfer passes, and
 * each rejection is expected as a string resource id.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.FundTransferContextPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FundTransferValidationTest {
    // Each bucket holds a different balance, so a transfer read from the wrong bucket shows.
    private val snapshot = FundTransferContextPayload(
        storeId = "1",
        version = 3,
        cashBalance = "100.00",
        wechatBalance = "20.00",
        alipayBalance = "999999990.00",
        otherBalance = "0.00",
    )

    @Test
    fun aTransferIsCheckedAgainstTheSourceAndTargetBuckets() {
        // Moving exactly the whole cash balance of 100.00 passes, so an amount equal to the source
        // balance is allowed.
        assertNull(fundTransferValidation(FundCategory.CASH, FundCategory.WECHAT, "100", snapshot))
        // 20.01 is one cent over the 20.00 WeChat balance.
        assertEquals(R.string.fund_transfer_insufficient, fundTransferValidation(FundCategory.WECHAT, FundCategory.CASH, "20.01", snapshot))
        // The Alipay bucket would reach 999999990.00 + 10 = 1000000000.00, which the test expects
        // to be rejected as exceeded.
        assertEquals(R.string.fund_transfer_exceeded, fundTransferValidation(FundCategory.CASH, FundCategory.ALIPAY, "10", snapshot))
        // The other bucket holds 0.00, so this also shows the same-bucket rejection is expected
        // ahead of insufficient funds.
        assertEquals(R.string.fund_transfer_same, fundTransferValidation(FundCategory.OTHER, FundCategory.OTHER, "1", snapshot))
        assertEquals(R.string.fund_transfer_invalid_amount, fundTransferValidation(FundCategory.CASH, FundCategory.OTHER, "", snapshot))
    }
}
