/*
 * Holds one collection's box and money differences and turns them into display text. The boolean
 * properties decide whether anything is worth showing, the text properties format each difference,
 * and detailText combines counts, amounts and handling labels into a two-line summary. A null
 * value means not recorded.
 */
@file:JvmName("CollectionDifferenceInfoKt")

package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePendingCollectionData
import java.math.BigDecimal

data class CollectionDifferenceInfo(
    val boxes: Long = 0,
    val empties: Long = 0,
    val emptyDifference: Long? = null,
    val amountDifference: BigDecimal? = null,
    val automaticAmount: BigDecimal? = null,
    val deliveryAmount: BigDecimal? = null,
    val emptyHandling: String? = null,
    val amountHandling: String? = null,
    val emptyRemark: String = "",
    val amountRemark: String = "",
    val completionRemark: String = ""
) {
    /**
     * A null difference counts as zero, and signum ignores scale, so 0.00 is no difference.
     */
    val hasDifferences: Boolean
        get() = (emptyDifference ?: 0L) != 0L || (amountDifference?.signum() ?: 0) != 0

    val hasContent: Boolean
        get() = hasDifferences || remark.isNotBlank()

    val remark: String
        get() = sharedDeliveryDifferenceRemark(emptyRemark, amountRemark, completionRemark)

    val emptyText: String
        get() = emptyDifference?.let { "${formatSignedDeliveryBoxDifference(it)}个" } ?: "—"

    /**
     * The sign is flipped before formatting, so an amountDifference of 12.5 reads as -¥12.50 and
     * -3 reads as +¥3.00.
     */
    val amountText: String
        get() = amountDifference?.negate()?.let { value ->
            "${if (value.signum() > 0) "+" else if (value.signum() < 0) "-" else ""}¥${value.abs().setScale(2).toPlainString()}"
        } ?: "—"

    fun detailText(): String =
        "应回${boxes}个，本次回空${empties}个；应收${money(automaticAmount)}，本次送货合计${money(deliveryAmount)}。\n" +
            "空箱：${handling(emptyDifference?.let { it != 0L }, emptyHandling)} · 金额：${handling(amountDifference?.let { it.signum() != 0 }, amountHandling)}"

    private fun money(value: BigDecimal?): String =
        value?.setScale(2)?.toPlainString()?.let { "¥$it" } ?: "未记录"

    /**
     * nonZero is null when no difference was recorded; a zero difference shows no difference
     * whatever code is stored, and IGNORE and OTHER share one label.
     */
    private fun handling(nonZero: Boolean?, value: String?): String = when {
        nonZero == null -> "未记录"
        !nonZero -> "无差额"
        value == "RETURN_REFUND" -> "退货退款"
        value == "LEDGER" -> "记入欠账"
        value == "BREAKAGE" -> "计入折损"
        value == "IGNORE" || value == "OTHER" -> "不记欠帐"
        else -> "未记录"
    }
}

/*
 * Builds the display model from a pending collection record, passing its fields in constructor
 * order.
 */
/**
 * A missing delivery total is derived as automatic amount minus difference, e.g. 100 minus 12.5
 * gives 87.5; with no automatic amount it stays null.
 */
fun StorePendingCollectionData.collectionDifferenceInfo(): CollectionDifferenceInfo = CollectionDifferenceInfo(
    deliveredBoxes,
    returnedEmptyBoxes,
    emptyBoxDifference,
    amountDifference,
    automaticPaymentAmount,
    deliveryTotalAmount ?: automaticPaymentAmount?.subtract(amountDifference),
    emptyBoxHandling,
    amountHandling,
    emptyBoxRemark,
    amountRemark,
    completionRemark
)
