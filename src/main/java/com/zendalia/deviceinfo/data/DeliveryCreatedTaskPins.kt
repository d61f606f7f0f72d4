/*
 * Keeps pending-delivery tasks created on the device, keyed by taskKey, and adds them to the
 * pending-delivery tab until the backend list returns them. add stores a converted card and
 * verified replaces or drops stored cards using backend lookup results. render injects the cards
 * still missing into a copy of the page, and clear empties the store.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryPendingCard

/**
 * 暂存管理员新建的待配送任务，在「待配送」页中补入后台列表尚未返回的卡片。
 * 以后台返回的 taskKey 作为键。
 */
internal class DeliveryCreatedTaskPins {
    // 按 taskKey 保存，保持插入顺序。
    private val cards = linkedMapOf<String, DeliveryPendingCard>()

    /**
     * Returns a snapshot copy in insertion order, so callers can iterate it while the map changes.
     */
    val keys: List<String> get() = cards.keys.toList()

    fun add(task: CustomerDeliveryTaskData) {
        // Any status other than PENDING throws IllegalArgumentException.
        require(task.status == "PENDING")
        // 只接受待配送状态的任务，直接转换为待配送卡片。
        cards[task.taskKey] = task.toCreatedPendingCard()
    }

    /**
     * 用后台返回的结果更新已暂存的任务；未暂存的 taskKey 会被忽略。
     */
    fun verified(values: Map<String, DeliveryPendingCard?>) {
        // Keys that are not already stored are skipped, so verification never adds new pins.
        values.forEach { (taskKey, card) ->
            if (cards.containsKey(taskKey)) {
                // null = 后端明确确认不再是待配送；非 null = 已有真实后台卡片。
                if (card == null) cards.remove(taskKey) else cards[taskKey] = card
            }
        }
    }

    /** 返回当前页应展示的结果：只注入“未在本页返回”的新建待配送卡片，不删除后台真实数据。 */
    fun render(page: DeliveryHomePageData): DeliveryHomePageData {
        // Pages from other tabs are returned untouched.
        if (page.tab != "PENDING_DELIVERY") return page
        val actualKeys = page.pending.map { it.taskKey }.toSet()
        // A page group of "all" shows every pin; otherwise a pin with groupId "7" shows only for
        // "group:7", and a null groupId shows only for "ungrouped". Numeric group ids sort
        // ascending, and null or non-numeric ids go last.
        val visibleCards = cards.values
            .filter { it.taskKey !in actualKeys }
            .filter { page.group == "all" || page.group == it.groupId?.let { id -> "group:$id" } ?: "ungrouped" }
            .sortedBy { it.groupId?.toLongOrNull() ?: Long.MAX_VALUE }
        if (visibleCards.isEmpty()) return page
        val nextPending = buildList {
            addAll(page.pending)
            visibleCards.forEach { card ->
                val sameGroupIndex = indexOfLast { it.priority == card.priority && it.groupId == card.groupId }
                // 放在同优先级同分组的最后一张卡片之后；
                // 否则加急放在最后一个加急之后，其余追加到末尾。
                val insertAt = when {
                    sameGroupIndex >= 0 -> sameGroupIndex + 1
                    // Example: with pending [URGENT g1, NORMAL g2], a new URGENT g3 pin goes to
                    // index 1. If no URGENT card exists, indexOfLast gives -1, so the pin goes to
                    // the front.
                    card.priority == "URGENT" -> indexOfLast { it.priority == "URGENT" } + 1
                    else -> size
                }
                add(insertAt, card)
            }
        }
        return page.copy(pending = nextPending)
    }

    fun clear() {
        cards.clear()
    }
}

/**
 * The balance is written with toPlainString, which avoids exponent notation. The two trailing
 * positional flags are always false.
 */
internal fun CustomerDeliveryTaskData.toCreatedPendingCard() = DeliveryPendingCard(
    taskKey = taskKey,
    version = version,
    customerId = customerId,
    customerName = customerName,
    groupId = customerGroupId,
    groupName = customerGroupName,
    priority = priority,
    estimatedBoxes = estimatedBoxes,
    amountBalance = customerAmountBalance.toPlainString(),
    emptyBoxes = customerEmptyBoxes,
    hasLocation = customerHasLocation,
    remark = remark,
    customerRemark = customerUserRemark,
    assignedEmployeeName = assignedEmployeeName,
    scheduledDate = scheduledDate.toString(),
    overdueDays = overdueDays,
    canCancel = canCancel,
    canMoveUp = false,
    canMoveDown = false
)
