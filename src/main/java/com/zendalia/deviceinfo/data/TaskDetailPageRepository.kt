/*
 * Loads task detail pages and purchase receipt details from the API, checking inputs before each
 * call, and adds a review summary to the page header when one exists.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCompletedPage
import com.zendalia.deviceinfo.data.network.DeliveryPaymentCard
import com.zendalia.deviceinfo.data.network.DeliveryPendingCard
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PurchaseBalanceCard
import com.zendalia.deviceinfo.data.network.PurchasePendingCard
import com.zendalia.deviceinfo.data.network.PurchaseReceiptCard
import com.zendalia.deviceinfo.data.network.TaskDetailPagePayload
import com.zendalia.deviceinfo.data.network.TaskDetailPurchaseCompletedPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class TaskDetailPageRepository(
    private val api: EggApiClient,
    private val storeId: String,
    private val userId: String,
    private val history: Boolean = false,
) {
    val deliveryReviews = CustomerDeliveryRepository(api, storeId)

    suspend fun load(taskKey: String, tab: String = "INITIAL", cursor: String = ""): TaskDetailPageData {
        taskKey.requireRealtimeUUID()
        val page = mapTaskDetailPage(api.taskDetailPage(taskKey, tab, cursor, history), storeId, userId, taskKey, tab, cursor)
        val header = page.header ?: return page
        // A missing header or a missing summary returns the mapped page unchanged.
        val summary = api.taskReviewSummary(header.task, storeId, history) ?: return page
        return page.copy(header = header.copy(reviewSummary = summary))
    }

    suspend fun receiptDetail(card: PurchaseReceiptCard): StorePurchaseReceipt {
        card.taskKey.requireRealtimeUUID()
        // card.id must parse to a positive Long; toLong throws on non-numeric text.
        require(card.id.toLong() > 0)
        val payload = api.purchaseReceiptDetail(card.taskKey, card.id)
        // Rejects a payload whose record does not match the requested task and id.
        require(payload.record.taskKey == card.taskKey && payload.record.id == card.id)
        return payload.toStorePurchaseReceipt()
    }
}

/*
 * Checks a fetched task detail page against the store, user, task, tab and cursor it was requested
 * with, then turns it into page data. The header is validated and built only for the first page.
 * The JSON content is decoded into delivery or purchase cards according to the resolved tab.
 * mergeTaskDetailPages then appends each later, headerless page onto the first one. Pages must be
 * mapped with the same cursor they were fetched with before they are merged.
 */
internal fun mapTaskDetailPage(
  payload: TaskDetailPagePayload,
  storeId: String,
  userId: String,
  taskKey: String,
  tab: String,
  cursor: String
): TaskDetailPageData {
  // The payload must echo the requested identity, and any mismatch throws
  // IllegalArgumentException.
  require(payload.storeId == storeId && payload.userId == userId && payload.taskKey == taskKey)
  requireRealtimeUUID(taskKey)
  // The date and timestamp are parsed only to reject malformed values; both results are discarded.
  LocalDate.parse(payload.businessDate)
  Instant.parse(payload.snapshotAt)
  require(payload.taskType in setOf("DELIVERY", "PURCHASE"))
  // INITIAL resolves to each type's default tab. For example, INITIAL with PURCHASE requires
  // payload.tab to be PENDING_PURCHASE, and with DELIVERY it requires COMPLETED.
  val expectedTab = if (tab == "INITIAL") {
    if (payload.taskType == "DELIVERY") "COMPLETED" else "PENDING_PURCHASE"
  } else {
    tab
  }
  require(payload.tab == expectedTab)
  if (tab == "INITIAL") require(cursor.isEmpty())
  // A header is present exactly on the first page, where the cursor is empty; the merge step
  // relies on later pages having none.
  require(cursor.isEmpty() == (payload.header != null))

  val header = payload.header?.let { headerPayload ->
    val taskPayload = headerPayload.task
    require(
      taskPayload.storeId == storeId &&
        taskPayload.taskKey == taskKey &&
        taskPayload.taskType == payload.taskType
    )
    // toLong throws on a non-numeric id, and zero or negative ids are rejected.
    require(taskPayload.assignedUserId.toLong() > 0)
    requireRealtimeUUID(taskPayload.businessProcessKey)
    val task = taskPayload.toCache(taskPayload.assignedUserId, storeId, taskPayload.businessProcessKey).toData()
    val statistics = headerPayload.statistics
    require(statistics.completed >= 0)
    // goods, empty and cash are either all present or all null.
    require((statistics.goods == null) == (statistics.empty == null) && (statistics.empty == null) == (statistics.cash == null))
    statistics.goods?.let { value -> require(value >= 0) }
    statistics.empty?.let { value -> require(value >= 0) }
    // cash is a decimal string. BigDecimal rejects a malformed value, and signum rejects a
    // negative one.
    statistics.cash?.let { value -> require(BigDecimal(value).signum() >= 0) }
    if (payload.taskType == "DELIVERY") {
      require(statistics.goods != null && taskPayload.deliveryPreparation != null)
    }
    // Temporary balances are expected only for PURCHASE on COMPLETED or TEMPORARY_BALANCE, and
    // must be present exactly then.
    val expectsProcessTotals = payload.taskType == "PURCHASE" &&
      expectedTab in setOf("COMPLETED", "TEMPORARY_BALANCE")
    require((headerPayload.temporaryBalances != null) == expectsProcessTotals)
    headerPayload.temporaryBalances?.let { balances ->
      require(BigDecimal(balances.income).signum() >= 0)
      require(BigDecimal(balances.expense).signum() >= 0)
    }
    TaskDetailHeaderData(
      task = task,
      statistics = statistics,
      preparation = taskPayload.deliveryPreparation?.toData(taskKey),
      temporaryBalances = headerPayload.temporaryBalances
    )
  }

  // Extra fields in the content are skipped instead of failing the decode.
  val json = Json { ignoreUnknownKeys = true }
  val base = TaskDetailPageData(
    taskKey = taskKey,
    taskType = payload.taskType,
    businessDate = payload.businessDate,
    tab = payload.tab,
    nextCursor = payload.nextCursor,
    header = header
  )
  if (payload.taskType == "DELIVERY") {
    val common = DeliveryHomePageData(
      businessDate = payload.businessDate,
      tab = expectedTab,
      group = "all",
      nextCursor = payload.nextCursor,
      header = null,
      groups = null
    )
    // The content shape depends on the tab: a list of payment cards, a list of pending cards, or a
    // completed object holding three lists. Any other tab throws.
    val delivery = when (expectedTab) {
      "PENDING_PAYMENT" -> common.copy(
        payments = json.decodeFromJsonElement(
          ListSerializer(DeliveryPaymentCard.serializer()),
          payload.content
        )
      )
      "PENDING_DELIVERY" -> common.copy(
        pending = json.decodeFromJsonElement(
          ListSerializer(DeliveryPendingCard.serializer()),
          payload.content
        )
      )
      "COMPLETED" -> json.decodeFromJsonElement(
        DeliveryCompletedPage.serializer(),
        payload.content
      ).let { completed ->
        common.copy(
          completed = completed.deliveries,
          replenishments = completed.replenishments,
          balances = completed.balances
        )
      }
      else -> throw IllegalStateException("不支持的送货详情标签")
    }
    return base.copy(delivery = validateDeliveryCardPage(delivery, cursor, true))
  }
  val purchaseBase = PurchaseHomePageData(
    businessDate = payload.businessDate,
    tab = expectedTab,
    null,
    nextCursor = payload.nextCursor
  )
  val purchase = when (expectedTab) {
    "PENDING_PURCHASE", "PENDING_RECEIPT" -> purchaseBase.copy(
      pending = json.decodeFromJsonElement(
        ListSerializer(PurchasePendingCard.serializer()),
        payload.content
      )
    )
    "COMPLETED" -> json.decodeFromJsonElement(
      TaskDetailPurchaseCompletedPayload.serializer(),
      payload.content
    ).let { completed ->
      purchaseBase.copy(
        receipts = completed.receipts,
        cancellations = completed.cancellations
      )
    }
    "TEMPORARY_BALANCE" -> purchaseBase.copy(
      balances = json.decodeFromJsonElement(
        ListSerializer(PurchaseBalanceCard.serializer()),
        payload.content
      )
    )
    else -> throw IllegalStateException("不支持的进货详情标签")
  }
  // 收货卡片必须属于当前任务。
  purchase.receipts.forEach { require(it.taskKey == taskKey) }
  return base.copy(purchase = validatePurchaseCardPage(purchase, cursor))
}

/**
 * Appends a later page to the first one. The cursor comes from the later page and lists keep
 * first-then-next order.
 */
internal fun mergeTaskDetailPages(
  first: TaskDetailPageData,
  next: TaskDetailPageData
): TaskDetailPageData {
  // Both pages must describe the same task and tab, and only the first may carry a header.
  require(
    first.taskKey == next.taskKey &&
      first.taskType == next.taskType &&
      first.businessDate == next.businessDate &&
      first.tab == next.tab &&
      next.header == null
  )
  return first.copy(
    nextCursor = next.nextCursor,
    delivery = first.delivery?.let { mergeDeliveryHomePages(it, requireNotNull(next.delivery)) },
    purchase = first.purchase?.let { firstPage ->
      val nextPage = requireNotNull(next.purchase)
      // Keys repeated across the two pages throw instead of appearing twice.
      require(firstPage.keys.intersect(nextPage.keys.toSet()).isEmpty())
      firstPage.copy(
        nextCursor = nextPage.nextCursor,
        pending = firstPage.pending + nextPage.pending,
        receipts = firstPage.receipts + nextPage.receipts,
        cancellations = firstPage.cancellations + nextPage.cancellations,
        balances = firstPage.balances + nextPage.balances
      )
    }
  )
}
