/*
 * Loads delivery home pages and per-task data through EggApiClient, scoped by the repository's
 * storeId and userId. load reads one page and may reread it as the "all" group; read maps each raw
 * response with the same tab, group and cursor it asked for. detail and completionContext check
 * the task key with requireDeliveryPageUUID before calling the API, then check the response and
 * throw instead of returning data for another task, store or user.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCompletedPage
import com.zendalia.deviceinfo.data.network.DeliveryCompletionContextPayload
import com.zendalia.deviceinfo.data.network.DeliveryCompletionMethod
import com.zendalia.deviceinfo.data.network.DeliveryHomePagePayload
import com.zendalia.deviceinfo.data.network.DeliveryPaymentCard
import com.zendalia.deviceinfo.data.network.DeliveryPendingCard
import com.zendalia.deviceinfo.data.network.EggApiClient
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class DeliveryHomePageRepository(
    private val api: EggApiClient,
    private val storeId: String,
    private val userId: String,
) {
    suspend fun load(
        tab: String,
        group: String,
        cursor: String = "",
    ): DeliveryHomePageData {
        val initial = read(tab, group, cursor)
        // A first page with fewer than two pending groups falls back to the "all" group.
        val groups = initial.groups
        // Example: cursor "", group "eggs" and one listed group give a second read of "all" with
        // an empty cursor; a null groups list or any non-empty cursor keeps the first page.
        return if (
            cursor.isEmpty() &&
            initial.group != "all" &&
            groups != null &&
            groups.size < 2
        ) {
            read(tab, "all", "")
        } else {
            initial
        }
    }

    private suspend fun read(
        tab: String,
        group: String,
        cursor: String,
    ): DeliveryHomePageData = mapDeliveryHomePage(
        api.deliveryHomePage(tab, group, cursor),
        storeId,
        userId,
        tab,
        group,
        cursor,
    )

    suspend fun detail(taskKey: String, includePaymentQr: Boolean = false): CustomerDeliveryWorkItemData {
        requireDeliveryPageUUID(taskKey)
        return api.deliveryHomeDetail(taskKey, includePaymentQr).toData(storeId).also {
            // The mapped detail must carry the requested key, or require throws.
            require(it.task.taskKey == taskKey)
        }
    }

    suspend fun completionContext(taskKey: String): DeliveryCompletionContextPayload {
        requireDeliveryPageUUID(taskKey)
        val context = api.deliveryCompletionContext(taskKey)
        require(
            context.storeId == storeId &&
                context.userId == userId &&
                context.taskKey == taskKey,
        )
        requireDeliveryPageUUID(context.runtimeTaskKey)
        // The parsed values are discarded; these calls only make malformed date, timestamp or
        // balance text throw.
        LocalDate.parse(context.businessDate)
        Instant.parse(context.snapshotAt)
        require(
            context.taskVersion > 0 &&
                context.customerId.toLong() > 0 &&
                context.customerName.isNotBlank(),
        )
        require(context.estimatedBoxes >= 0 && context.carriedGoodsBoxes >= 0 && context.carriedEmptyBoxes >= 0)
        // Example: price "10.00" with fluctuation "-12" sums to -2 and fails.
        require(
            (
                BigDecimal(context.deliveryPrice) + BigDecimal(context.priceFluctuation)
            ) >= BigDecimal.ZERO,
        )
        BigDecimal(context.customerAmountBalance)
        // The list must begin with this exact cash entry, and its keys must be unique.
        require(
            context.methods.isNotEmpty() &&
                context.methods.first() == DeliveryCompletionMethod("CASH", "CASH", "现金"),
        )
        require(context.methods.map { it.key }.distinct().size == context.methods.size)
        context.methods.forEach { method ->
            require(
                method.name.isNotBlank() &&
                    method.type in setOf("CASH", "WECHAT", "ALIPAY", "CUSTOM_QR", "TEXT"),
            )
            // Only the "CASH" key skips the UUID check.
            if (method.key != "CASH") {
                requireDeliveryPageUUID(method.key)
            }
        }
        context.validatedPreviousDeliveries()
        return context
    }
}

/*
 * Turns a decoded delivery home page response into DeliveryHomePageData after checking that every
 * field is well formed and consistent. mapDeliveryHomePage checks that the response matches the
 * request and checks its header and groups. It then decodes the tab-specific content JSON and
 * passes the result to validateDeliveryCardPage, which checks each card list and the paging
 * cursor. A request with an empty cursor is a first page and carries the header and groups. Later
 * pages carry neither and are appended with mergeDeliveryHomePages. Any violation throws, mostly
 * as IllegalArgumentException from require, number parsing or date parsing.
 */
internal fun mapDeliveryHomePage(
    payload: DeliveryHomePagePayload,
    storeId: String,
    userId: String,
    tab: String,
    group: String,
    cursor: String
): DeliveryHomePageData {
    // The response must echo the requested store, user and tab, so a mismatched reply is rejected
    // rather than shown.
    require(payload.storeId == storeId && payload.userId == userId && payload.tab == tab)
    // Only a first page may widen the group: a request for "group:7" with an empty cursor may
    // return "all", but with a cursor the group must match exactly.
    require(payload.group == group || (cursor.isEmpty() && payload.group == "all"))
    // The parse results are discarded; these calls only reject a malformed date or timestamp by
    // throwing.
    LocalDate.parse(payload.businessDate)
    Instant.parse(payload.snapshotAt)
    // A header is present exactly when the cursor is empty, that is, only on the first page.
    require(cursor.isEmpty() == (payload.header != null))
    require(cursor.isEmpty() || payload.groups == null)
    // A first page of the PENDING_DELIVERY tab must include groups.
    require(
        cursor.isNotEmpty() ||
            tab != "PENDING_DELIVERY" ||
            payload.groups != null
    )
    payload.header?.let { header ->
        require(header.pendingCount >= 0 && header.pendingPaymentCount >= 0 && header.completedCount >= 0)
        header.currentTask?.let { currentTask ->
            requireDeliveryPageUUID(currentTask.taskKey)
            require(currentTask.status in setOf("PENDING", "IN_PROGRESS"))
            require(currentTask.version > 0)
            require(currentTask.carriedGoodsBoxes >= 0)
            require(currentTask.carriedEmptyBoxes >= 0)
            // The change amount is a decimal string; zero is allowed and a negative value fails.
            require(BigDecimal(currentTask.carriedChangeAmount).signum() >= 0)
        }
    }
    payload.groups?.let { groups ->
        require(groups.map { group -> group.key }.distinct().size == groups.size)
        groups.forEach { group ->
            require(group.count >= 0)
            // A key is either "ungrouped" or "group:" plus a positive number with a non-blank
            // name: "group:0" fails, and "group:x" throws from toLong.
            require(
                group.key == "ungrouped" ||
                    (
                        group.key.startsWith("group:") &&
                            group.key.removePrefix("group:").toLong() > 0 &&
                            group.name.isNotBlank()
                    )
            )
        }
        // This cannot fail here, because non-null groups imply an empty cursor and therefore a
        // header.
        val header = requireNotNull(payload.header)
        // Any tab other than the two named uses completedCount; an unsupported tab is rejected
        // further down.
        val tabCount = when (tab) {
            "PENDING_DELIVERY" -> header.pendingCount
            "PENDING_PAYMENT" -> header.pendingPaymentCount
            else -> header.completedCount
        }
        // The group counts must add up to the tab's total, for example 3 + 2 for a pendingCount of
        // 5.
        require(groups.sumOf { group -> group.count } == tabCount)
        if (payload.group != "all") require(groups.any { group -> group.key == payload.group })
    }

    // Unknown keys are ignored, so extra fields in the content do not make decoding fail.
    val json = Json {
        ignoreUnknownKeys = true
    }
    // The shared fields are copied once, and only the card lists that match the tab are filled in
    // below.
    val baseResult = DeliveryHomePageData(
        businessDate = payload.businessDate,
        tab = tab,
        group = payload.group,
        nextCursor = payload.nextCursor,
        header = payload.header,
        groups = payload.groups,
        collectionPage = payload.collectionPage
    )
    val result = when (tab) {
        "PENDING_DELIVERY" ->
            baseResult.copy(pending = json.decodeFromJsonElement<List<DeliveryPendingCard>>(payload.content))
        "PENDING_PAYMENT" ->
            baseResult.copy(payments = json.decodeFromJsonElement<List<DeliveryPaymentCard>>(payload.content))
        "COMPLETED" -> {
            // Completed content is an object holding three lists rather than a single list.
            val completed = json.decodeFromJsonElement<DeliveryCompletedPage>(payload.content)
            baseResult.copy(
                completed = completed.deliveries,
                replenishments = completed.replenishments,
                balances = completed.balances
            )
        }
        else -> error("不支持的送货标签")
    }
    // First-page mapping allows completed cards whose payment or collections are still PENDING.
    return validateDeliveryCardPage(result, cursor, true)
}

// Parsing calls wrapped in `.let { true }` only validate the format; a malformed value throws.
internal fun validateDeliveryCardPage(
    result: DeliveryHomePageData,
    cursor: String,
    allowPendingCompleted: Boolean = false
): DeliveryHomePageData {
    // An empty nextCursor means there are no further pages.
    val hasMore = result.nextCursor.isNotEmpty()
    // The UUID check throws rather than returning false. A group key derived from groupId "12" is
    // "group:12" and must match a specific selected group. Only NORMAL cards may be moved up or
    // down.
    require(
        result.pending.all { card ->
            requireDeliveryPageUUID(card.taskKey)
            card.version > 0 &&
                card.customerId.toLong() > 0 &&
                card.customerName.isNotBlank() &&
                card.estimatedBoxes >= 0 &&
                card.overdueDays >= 0 &&
                card.priority in setOf("NORMAL", "URGENT") &&
                (card.groupId == null && card.groupName.isEmpty() ||
                    card.groupId != null && card.groupId.toLong() > 0 && card.groupName.isNotBlank()) &&
                (result.group == "all" ||
                    result.group == (card.groupId?.let { groupId -> "group:$groupId" } ?: "ungrouped")) &&
                LocalDate.parse(card.scheduledDate).let { true } &&
                BigDecimal(card.amountBalance).let { true } &&
                !((card.canMoveUp || card.canMoveDown) && card.priority != "NORMAL")
        }
    )
    require(
        result.payments.all { card ->
            requireDeliveryPageUUID(card.taskKey)
            card.resultVersion > 0 &&
                card.customerId.toLong() > 0 &&
                card.customerName.isNotBlank() &&
                card.deliveredBoxes >= 0 &&
                BigDecimal(card.paymentAmount).signum() >= 0 &&
                card.paymentMethodName.isNotBlank() &&
                card.paymentMethodType.isNotBlank() &&
                BigDecimal(card.amountDifference).let { true } &&
                (card.depositAmount?.let { deposit -> BigDecimal(deposit).signum() > 0 } ?: true)
        }
    )
    // validatedCollectionFacts is called only for its checks, and its return value is discarded.
    require(
        result.completed.all { card ->
            requireDeliveryPageUUID(card.id)
            card.customerName.isNotBlank() &&
                card.deliveredBoxes >= 0 &&
                card.returnedEmptyBoxes >= 0 &&
                BigDecimal(card.paymentAmount).signum() >= 0 &&
                (
                    card.paymentStatus in setOf("SETTLED", "LEDGER") ||
                        (allowPendingCompleted && card.paymentStatus == "PENDING")
                    ) &&
                card.collections.validatedCollectionFacts(card.taskKey).let { true } &&
                (
                    allowPendingCompleted ||
                        card.collections.all { collection -> collection.status != "PENDING" }
                    ) &&
                card.collections.sumOf { collection -> BigDecimal(collection.amount) }
                    .compareTo(BigDecimal(card.paymentAmount)) == 0 &&
                Instant.parse(card.completedAt).let { true } &&
                BigDecimal(card.amountDifference).let { true }
        }
    )
    require(
        result.replenishments.all { card ->
            card.id.toLong() > 0 &&
                listOf(
                    card.beforeGoodsBoxes,
                    card.afterGoodsBoxes,
                    card.beforeEmptyBoxes,
                    card.afterEmptyBoxes
                ).all { value -> value >= 0 } &&
                BigDecimal(card.beforeChangeAmount).signum() >= 0 &&
                BigDecimal(card.afterChangeAmount).signum() >= 0 &&
                Instant.parse(card.createdAt).let { true }
        }
    )
    require(
        result.balances.all { card ->
            card.id.toLong() > 0 &&
                card.type in setOf("INCOME", "EXPENSE") &&
                BigDecimal(card.amount).signum() > 0 &&
                Instant.parse(card.createdAt).let { true }
        }
    )
    // A page holds at most 50 keys, and none of them may repeat.
    require(result.keys.size <= 50 && result.keys.distinct().size == result.keys.size)
    // When more pages follow, the cursor must be non-empty and at most 2048 characters long. It
    // must also differ from the cursor that fetched this page, so paging always advances.
    require(
        !hasMore || (
                result.nextCursor.length <= 2048 &&
                    result.nextCursor != cursor &&
                    result.keys.isNotEmpty()
                )
    )
    return result
}

/**
 * Appends a continuation page onto an earlier page of the same date, tab and group. The header and
 * groups come from first, and nextCursor comes from next.
 */
internal fun mergeDeliveryHomePages(
    first: DeliveryHomePageData,
    next: DeliveryHomePageData
): DeliveryHomePageData {
    require(
        first.businessDate == next.businessDate &&
            first.tab == next.tab &&
            first.group == next.group
    )
    require(next.header == null && next.groups == null)
    // Overlapping keys are rejected, so the same item can never appear twice after merging.
    require(first.keys.intersect(next.keys.toSet()).isEmpty())
    return first.copy(
        nextCursor = next.nextCursor,
        pending = first.pending + next.pending,
        payments = first.payments + next.payments,
        completed = first.completed + next.completed,
        replenishments = first.replenishments + next.replenishments,
        balances = first.balances + next.balances
    )
}

private fun requireDeliveryPageUUID(value: String) {
    // The round trip rejects non-canonical forms that fromString accepts, such as uppercase hex or
    // "1-1-1-1-1", because toString always gives the full lowercase form.
    require(UUID.fromString(value).toString() == value)
}
