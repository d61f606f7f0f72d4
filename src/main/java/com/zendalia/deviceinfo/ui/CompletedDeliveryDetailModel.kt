/*
 * Gathers what a completed delivery's detail view shows: customer, amount, box counts, facts,
 * collection events and audit string pairs, with review revision off by default.
 *
 * Builds the display models for a delivery detail screen from collection payloads, cards and
 * completed records. completedDeliveryDetailFacts turns payloads into formatted operator, time and
 * price facts. completedDeliveryDetailModel joins a card, and optionally a record, into at most
 * one collection event plus an audit list of box difference, amount difference and remarks.
 * pendingDeliveryDetailModel reuses that builder and then replaces the title, audit and difference
 * flag with the card's own difference data.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryCollectionPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class CompletedDeliveryDetailModel(
    val customer: String,
    val recipient: String,
    val amountLabel: String,
    val amount: BigDecimal,
    val boxes: Int,
    val emptyBoxes: Int,
    val facts: CompletedDeliveryDetailFacts,
    val events: List<CompletedDeliveryDetailEvent>,
    val audit: List<Pair<String, String>>,
    val hasDifferences: Boolean,
    val canReviewRevise: Boolean = false
)

fun completedDeliveryDetailFacts(
    collections: List<DeliveryCollectionPayload>,
    originalUnitPrice: String? = null
): CompletedDeliveryDetailFacts {
    // Only the first payload for each scene is used, and later duplicates are ignored. A missing
    // scene gives an empty operator and an empty time.
    val employee = collections.firstOrNull { it.collectionScene == "DELIVERY" }
    val store = collections.firstOrNull { it.collectionScene == "STORE" }
    // An explicit price that fails validation falls back to the first payload's price, just as a
    // null price does.
    val unitPrice = originalUnitPrice.detailUnitPrice()
        ?: collections.firstOrNull()?.originalUnitPrice.detailUnitPrice()
    return CompletedDeliveryDetailFacts(
        deliveredAt = collections.firstOrNull()?.deliveredAt.detailTime(),
        employeeOperator = employee?.settledByName.orEmpty(),
        employeeSettledAt = employee?.settledAt.detailTime(),
        storeOperator = store?.settledByName.orEmpty(),
        storeSettledAt = store?.settledAt.detailTime(),
        originalUnitPrice = unitPrice
    )
}

/**
 * Accepts values that are non-negative, have at most two decimal places and are below one billion.
 * For example, "12.50" is kept, while "12.505" (scale 3) and "-1" become null.
 */
private fun String?.detailUnitPrice(): BigDecimal? = this
    ?.toBigDecimalOrNull()
    ?.takeIf { it.signum() >= 0 && it.scale() in 0..2 && it < BigDecimal("1000000000") }

/**
 * Blank input gives an empty string. Any other text must be an ISO-8601 instant, or Instant.parse
 * throws. The output drops the year and uses the device's default zone.
 */
private fun String?.detailTime(): String {
    if (isNullOrBlank()) return ""
    return DateTimeFormatter.ofPattern("MM-dd HH:mm")
        .format(Instant.parse(this).atZone(ZoneId.systemDefault()))
}

fun completedDeliveryDetailModel(
    card: DeliveryCollectionCard,
    source: CompletedDeliveryRecord? = null
): CompletedDeliveryDetailModel {
    // A record's facts take precedence over the card's facts.
    val facts = source?.detailFacts ?: card.detailFacts
    val storeCollection = card.collectionScene == "STORE"
    val events = buildList {
        // A zero or negative amount adds no event, so the event list can be empty.
        if (card.amount.signum() > 0) {
            add(
                collectionEvent(
                    store = storeCollection,
                    amount = card.amount,
                    status = card.status,
                    method = card.method?.name.orEmpty(),
                    actor = if (storeCollection) facts.storeOperator else facts.employeeOperator,
                    time = if (storeCollection) facts.storeSettledAt else facts.employeeSettledAt,
                    displayName = card.paymentMethodName
                )
            )
        }
    }
    val audit = buildList {
        add("空箱差额" to completedEmptyDifferenceText(source))
        add("金额差额" to completedAmountDifferenceText(source))
        // Remarks are trimmed, empty ones are dropped, and duplicates are removed before joining
        // with a full-width semicolon. "无备注" appears only when nothing is left.
        add(
            "备注" to listOf(
                source?.completionRemark.orEmpty(),
                source?.emptyBoxRemark.orEmpty(),
                source?.amountRemark.orEmpty(),
                facts.remark
            )
                .map(String::trim)
                .filter(String::isNotEmpty)
                .distinct()
                .joinToString("；")
                .ifBlank { "无备注" }
        )
    }
    // hasDifferences is false whenever there is no record. canRevise also requires the
    // PENDING_REVIEW status.
    return CompletedDeliveryDetailModel(
        customer = card.customerName,
        recipient = card.recipientLabel,
        amountLabel = "本次应收",
        amount = card.amount,
        boxes = card.deliveredBoxes,
        emptyBoxes = card.returnedEmptyBoxes,
        facts = facts,
        events = events,
        audit = audit,
        hasDifferences = source != null && (
            source.emptyBoxDifference != 0L || source.amountDifference.signum() != 0
        ),
        canReviewRevise = card.canReviewRevise && card.reviewTaskStatus == "PENDING_REVIEW"
    )
}

/**
 * The record is passed as the source too, so the audit texts and facts come from it rather than
 * from the derived card.
 */
fun completedDeliveryDetailModel(source: CompletedDeliveryRecord): CompletedDeliveryDetailModel =
    completedDeliveryDetailModel(source.toCollectionCard(), source)

private fun collectionEvent(
    store: Boolean,
    amount: BigDecimal,
    status: String?,
    method: String,
    actor: String,
    time: String,
    displayName: String = ""
): CompletedDeliveryDetailEvent {
    val party = if (store) "店铺" else "送货人员"
    // An entry counts as a ledger entry if either its status or its method is LEDGER.
    val ledger = status == "LEDGER" || method == "LEDGER"
    val pending = status == "PENDING"
    val closed = status == "CLOSED"
    // LEDGER is not treated as a recorded payment method here.
    val knownMethod = DeliveryCollectionMethod.entries.firstOrNull {
        it.name == method && it != DeliveryCollectionMethod.LEDGER
    }
    // A SETTLED status with an unknown method is not marked as unrecorded. It still gets the "收款"
    // label and RECEIVED tone, but its status text falls through to "收款方式未记录".
    val unrecorded = knownMethod == null && status != "SETTLED"
    // Pending takes precedence over ledger, then closed, then unrecorded. So status PENDING with
    // method LEDGER shows as unpaid, not as a ledger entry.
    val label = when {
        pending -> if (store) "店铺未收" else "送货人员未收"
        ledger -> "${party}记账"
        closed -> "${party}已处理"
        unrecorded -> "${party}收款状态未记录"
        else -> "${party}收款"
    }
    val tone = when {
        pending -> CompletedCollectionTone.PENDING
        ledger -> CompletedCollectionTone.LEDGER
        closed -> CompletedCollectionTone.UNKNOWN
        unrecorded -> CompletedCollectionTone.UNKNOWN
        else -> CompletedCollectionTone.RECEIVED
    }
    val statusText = when {
        pending -> "未选择收款方式"
        ledger -> "已记账"
        closed -> "已处理"
        // COMBINED always shows its own label and ignores the display name.
        knownMethod == DeliveryCollectionMethod.COMBINED -> knownMethod.label
        knownMethod != null -> "${displayName.ifBlank { knownMethod.label }}收款"
        else -> "收款方式未记录"
    }
    // Pending events hide both the operator and the time.
    return CompletedDeliveryDetailEvent(
        title = label,
        amount = amount,
        tone = tone,
        method = statusText,
        operator = if (pending) "" else actor,
        time = if (pending) "" else time
    )
}

/**
 * A positive difference means fewer boxes came back. For example, -3 renders as "多 3 个" followed
 * by the handling text.
 */
private fun completedEmptyDifferenceText(source: CompletedDeliveryRecord?): String =
    when {
        source == null -> "未记录"
        source.emptyBoxDifference == 0L -> "无差额"
        else -> "${if (source.emptyBoxDifference > 0) "少" else "多"} ${
            BigDecimal.valueOf(source.emptyBoxDifference).abs().toPlainString()
        } 个 · ${completedDifferenceHandlingText(source.emptyBoxHandling)}"
    }

/**
 * setScale(2) without a rounding mode throws if the amount has more than two decimals. For
 * example, 5 renders as "减少 ¥5.00".
 */
private fun completedAmountDifferenceText(source: CompletedDeliveryRecord?): String =
    when {
        source == null -> "未记录"
        source.amountDifference.signum() == 0 -> "无差额"
        else -> "${if (source.amountDifference.signum() > 0) "减少" else "增加"} ¥${
            source.amountDifference.abs().setScale(2)
        } · ${completedDifferenceHandlingText(source.amountHandling)}"
    }

/**
 * OTHER and IGNORE share the same text. Null or unknown codes get the fallback.
 */
private fun completedDifferenceHandlingText(value: String?): String = when (value) {
    "LEDGER" -> "记入欠账"
    "BREAKAGE" -> "记入折损"
    "OTHER" -> "不记欠帐"
    "IGNORE" -> "不记欠帐"
    "RETURN_REFUND" -> "退货退款"
    else -> "处理方式未记录"
}

fun pendingDeliveryDetailModel(card: DeliveryCollectionCard): CompletedDeliveryDetailModel {
    // Completed cards are rejected with IllegalArgumentException.
    require(!card.isCompleted)
    // Forcing the status to PENDING means canRevise is always false here. With no record, the
    // facts come from the card.
    val completed = completedDeliveryDetailModel(card.copy(reviewTaskStatus = "PENDING"))
    val difference = card.difference
    // Null differences are treated as zero, so they show "无差额".
    val empty = difference.emptyDifference ?: 0L
    val money = difference.amountDifference ?: BigDecimal.ZERO
    val remarks = listOf(
        difference.completionRemark,
        difference.emptyRemark,
        difference.amountRemark
    ).map(String::trim).filter(String::isNotEmpty).distinct().joinToString("；")
    // The audit is rebuilt from the card's difference. Unlike the completed path, facts.remark is
    // not included in the remarks.
    return completed.copy(
        amountLabel = "合计应收",
        events = completed.events.map { event ->
            // 非送货/店铺场景的事件标记为应收未收。
            if (card.collectionScene in setOf("DELIVERY", "STORE")) event
            else event.copy(title = "应收未收")
        },
        audit = listOf(
            "空箱差额" to if (empty == 0L) {
                "无差额"
            } else {
                "${if (empty > 0) "少" else "多"} ${BigDecimal.valueOf(empty).abs().toPlainString()} 个 · ${completedDifferenceHandlingText(difference.emptyHandling)}"
            },
            "金额差额" to if (money.signum() == 0) {
                "无差额"
            } else {
                "${if (money.signum() > 0) "减少" else "增加"} ¥${money.abs().setScale(2)} · ${completedDifferenceHandlingText(difference.amountHandling)}"
            },
            "备注" to remarks.ifBlank { "无备注" }
        ),
        hasDifferences = difference.hasDifferences
    )
}
