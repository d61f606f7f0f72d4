/*
 * Fetches home-page payloads from the API and maps them into data classes; load builds the whole
 * home screen, and next pages through more activities by cursor.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreActivityPagePayload
import com.zendalia.deviceinfo.data.network.StoreHomePagePayload
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

class StoreHomePageRepository(
    private val api: EggApiClient,
    private val storeId: String,
) {
    suspend fun load(): StoreHomePageData {
        val payload: StoreHomePagePayload = api.storeHomePage()
        // The store id comes from the constructor, not from the payload.
        return mapStoreHomePage(payload, storeId)
    }

    /**
     * The cursor, even null, goes straight to the API; this mapping takes no store id.
     */
    suspend fun next(cursor: String?): StoreActivityPageData {
        val payload: StoreActivityPagePayload = api.storeActivityPage(cursor)
        return mapStoreActivityPage(payload)
    }
}

/*
 * Validates a store home-page network payload and converts it into the app's data model, throwing
 * on the first field that breaks a rule. mapStoreHomePage checks the top-level fields, maps the
 * optional business, inventory and popup sections, and narrows counts through dashboardCount. It
 * hands the activity list to mapStoreActivityPage. Nothing is kept between calls, so each result
 * depends only on its payload and storeId.
 */
internal fun mapStoreHomePage(payload: StoreHomePagePayload, storeId: String): StoreHomePageData {
    // The payload must belong to the requested store, so a response for another store is rejected
    // rather than shown.
    require(payload.storeId == storeId)
    // Parsed only to check that it is a valid ISO date; the result is discarded and the original
    // string is kept.
    LocalDate.parse(payload.businessDate)
    require(payload.setupStatus in setOf("SETUP_REQUIRED", "READY"))
    require(payload.inProgressTaskCount >= 0 && payload.reviewedTaskCount >= 0)
    // Payment and collection counts must come as a pair: both present or both absent.
    require((payload.pendingPaymentCount == null) == (payload.pendingCollectionCount == null))
    val businessData = payload.business?.let { businessPayload ->
        require(businessPayload.id.toLong() > 0)
        // The round-trip comparison demands canonical lowercase UUID text, so an uppercase key
        // fails even though UUID.fromString accepts it.
        require(UUID.fromString(businessPayload.processKey).toString() == businessPayload.processKey)
        StoreBusinessProcessData(
            id = businessPayload.id,
            processKey = businessPayload.processKey,
            storeId = storeId,
            status = "RUNNING",
            startedAtEpochMillis = Instant.parse(businessPayload.startedAt).toEpochMilli(),
            closedAtEpochMillis = null,
        )
    }
    val inventoryData = payload.inventory?.let { inventoryPayload ->
        require(inventoryPayload.currentBoxes.toLong() >= 0)
        require(inventoryPayload.currentEmptyBoxes.toLong() >= 0)
        // Loose items may be fractional, so they are compared as BigDecimal: "0.5" passes, "-0.5"
        // fails.
        require(BigDecimal(inventoryPayload.currentLooseItems) >= BigDecimal.ZERO)
        // Parsing rejects malformed balance amounts.
        listOf(
            inventoryPayload.cashBalance,
            inventoryPayload.wechatBalance,
            inventoryPayload.alipayBalance,
            inventoryPayload.otherBalance,
        ).forEach { BigDecimal(it) }
        StoreInventoryValuesData(
            currentBoxes = inventoryPayload.currentBoxes,
            currentLooseItems = inventoryPayload.currentLooseItems,
            currentEmptyBoxes = inventoryPayload.currentEmptyBoxes,
            cashBalance = inventoryPayload.cashBalance,
            wechatBalance = inventoryPayload.wechatBalance,
            alipayBalance = inventoryPayload.alipayBalance,
            otherBalance = inventoryPayload.otherBalance,
        )
    }
    require(payload.notifications.unreadCount >= 0)
    val popupData = payload.pendingPopup?.let { popupPayload ->
        require(
            UUID.fromString(popupPayload.messageKey).toString() == popupPayload.messageKey,
        )
        require(popupPayload.title.isNotBlank())
        require(popupPayload.content.isNotBlank())
        StoreHomePopupData(
            messageKey = popupPayload.messageKey,
            title = popupPayload.title,
            content = popupPayload.content,
        )
    }
    return StoreHomePageData(
        businessDate = payload.businessDate,
        setupStatus = payload.setupStatus,
        basicSettingsCompleted = payload.basicSettingsCompleted,
        storeInventoryCompleted = payload.storeInventoryCompleted,
        business = businessData,
        inventory = inventoryData,
        inProgressTaskCount = payload.inProgressTaskCount,
        reviewedTaskCount = payload.reviewedTaskCount,
        pendingAssignmentCount = payload.pendingAssignmentCount.dashboardCount(),
        profileChangeCount = payload.profileChangeCount.dashboardCount(),
        pendingPaymentCount = payload.pendingPaymentCount?.dashboardCount(),
        pendingCollectionCount = payload.pendingCollectionCount?.dashboardCount(),
        activities = mapStoreActivityPage(payload.activities),
        notifications = PlatformNotificationSummaryData(
            unreadCount = payload.notifications.unreadCount,
            hasUnreadUrgent = payload.notifications.hasUnreadUrgent,
        ),
        pendingPopup = popupData,
        pendingEmployeeHandoverCount = payload.pendingEmployeeHandoverCount?.dashboardCount(),
        publicAssistance = payload.publicAssistance,
    )
}

/**
 * Narrows a Long count to Int, rejecting negatives and anything above Int.MAX_VALUE instead of
 * letting toInt wrap. For example, 2147483648 would otherwise become a negative Int.
 */
private fun Long.dashboardCount(): Int {
    require(this in 0..Int.MAX_VALUE.toLong())
    return toInt()
}

internal fun mapStoreActivityPage(payload: StoreActivityPagePayload): StoreActivityPageData {
    val items = payload.items
    // A page holds at most 30 activities, and task keys must be unique; a duplicate fails the
    // whole page.
    require(items.size <= 30 && items.map { it.taskKey }.distinct().size == items.size)
    val activityItems = items.map { item ->
        require(UUID.fromString(item.taskKey).toString() == item.taskKey)
        require(item.taskType in setOf("DELIVERY", "PURCHASE"))
        require(item.status in setOf("IN_PROGRESS", "PENDING_REVIEW"))
        require(
            item.activityProgress in 0..100 &&
                item.activityStage in setOf(
                    "DEPARTED",
                    "IN_PROGRESS",
                    "PENDING_RETURN",
                ),
        )
        StoreActivitySummaryData(
            taskKey = item.taskKey,
            taskType = item.taskType,
            status = item.status,
            assignedEmployeeName = item.assignedEmployeeName,
            activityProgress = item.activityProgress,
            activityStage = item.activityStage,
        )
    }
    val nextCursor = payload.nextCursor
    // A cursor, when given, must be non-blank and at most 2048 characters. It may only come with a
    // non-empty page, so an empty page always ends paging.
    require(nextCursor == null || nextCursor.isNotBlank() && nextCursor.length <= 2048 && activityItems.isNotEmpty())
    return StoreActivityPageData(activityItems, nextCursor)
}
