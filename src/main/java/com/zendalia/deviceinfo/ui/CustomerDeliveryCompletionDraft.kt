/*
 * Carries the box counts, the amount paid, the expected unit price, discrepancy handling choices
 * with remarks, and optional location and recovery data for one delivery completion.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import com.zendalia.deviceinfo.data.network.RecoveryOrigin
import java.math.BigDecimal

data class CustomerDeliveryCompletionDraft(
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentAmount: BigDecimal,
    val expectedUnitPrice: BigDecimal,
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val completionRemark: String = "",
    val completionLocation: DeliveryCompletionLocation? = null,
    val recovery: RecoveryOrigin? = null,
) {
    /**
     * setScale(2) is given no rounding mode, so 12.5 shows as "12.50", but an amount with three or
     * more decimals throws ArithmeticException.
     */
    fun previewSummary(): String = "本次应收：¥${paymentAmount.setScale(2).toPlainString()}"
}
