/*
 * Fetches one customer browse page on the IO dispatcher, checks it against the expected store, the
 * caller's readable customer types and the requested mode, and converts it into domain models.
 * Every check uses require, so a mismatch throws IllegalArgumentException instead of returning
 * partial data. browsePage relies on mapCustomerPage and toCustomerPageSummary, then moves the
 * top-level per-type summaries and match counts onto each page.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderQuery
import com.zendalia.deviceinfo.data.network.StoreCustomerListPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerPageSummaryPayload
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CustomerRepository.browsePage(
    mode: String,
    type: String,
    order: CustomerDeliveryOrderQuery,
    readableTypes: Set<String>,
): CustomerBrowsePageData = withContext(Dispatchers.IO) {
    val payload = api.customerBrowsePage(mode, type, order)
    // Rejects a payload that belongs to a store other than expectedStoreId.
    require(payload.storeId == expectedStoreId) { "客户页面店铺不一致" }
    // Parsed only to validate the format; an unparseable date throws DateTimeParseException.
    LocalDate.parse(payload.businessDate)
    // Summaries must cover exactly the readable types; readable {A, B} with summaries for {A}
    // fails.
    require(payload.summaries.keys == readableTypes) { "客户页面权限范围已经变化" }
    // Directory mode carries no customer pages; otherwise only the requested type, or all readable ones.
    val pageTypes = if (mode == "DIRECTORY") {
        emptySet()
    } else {
        // Readable {A, B} with type "A" gives {A}, "ALL" gives {A, B}, and an unreadable type
        // gives an empty set.
        readableTypes.filter { type == "ALL" || type == it }.toSet()
    }
    require(payload.pages.keys == pageTypes) { "客户页面可见范围不一致" }
    // Search mode reports a match count for every readable type, even for types that have no page.
    val matchedTypes = if (mode == "SEARCH") readableTypes else pageTypes
    require(payload.matchedCounts.keys == matchedTypes && payload.matchedCounts.values.all { it >= 0L })
    // A directory is present exactly when the mode is DIRECTORY.
    require((mode == "DIRECTORY") == (payload.directory != null)) { "客户目录信息缺失" }
    val summaries = payload.summaries.mapValues { (_, value) ->
        require(value.todayTaskDate == payload.businessDate) { "客户统计营业日不一致" }
        value.toCustomerPageSummary()
    }
    CustomerBrowsePageData(
        directory = payload.directory?.let {
            // Directory mapping uses a new CustomerGroupRepository built from the same api and
            // store id.
            CustomerGroupRepository(api).mapDirectory(it, expectedStoreId)
        },
        summaries = summaries,
        matchedCounts = payload.matchedCounts,
        pages = payload.pages.mapValues { (type, page) ->
            require(page.summary == null && page.matchedCount == null) { "客户页面重复统计" }
            // The page-level summary and count must arrive null and are filled here; getValue
            // cannot miss, because the checks above make both maps contain every page key.
            mapCustomerPage(page, type).copy(
                matchedCount = payload.matchedCounts.getValue(type),
                summary = summaries.getValue(type),
            )
        },
    )
}

fun CustomerRepository.mapCustomerPage(payload: StoreCustomerListPayload, customerType: String): StoreCustomerPage {
    val customers = payload.customers.map { mapSummary(it, customerType) }
    // A page holds at most 20 customers, with no repeated ids.
    require(customers.size <= 20 && customers.map { it.id }.distinct().size == customers.size)
    require(payload.matchedCount == null || payload.matchedCount >= 0L)
    // A null cursor ends paging; otherwise it is non-blank and at most 2048 characters.
    require(payload.nextCursor == null || payload.nextCursor.isNotBlank() && payload.nextCursor.length <= 2048)
    return StoreCustomerPage(payload.matchedCount, customers, payload.nextCursor, payload.summary?.toCustomerPageSummary())
}

/**
 * Debts are decimal strings that must be non-negative; a malformed string makes BigDecimal throw
 * NumberFormatException.
 */
fun StoreCustomerPageSummaryPayload.toCustomerPageSummary(): StoreCustomerPageSummary {
    require(totalCount >= 0L && BigDecimal(customerDebt).signum() >= 0 && BigDecimal(storeDebt).signum() >= 0)
    require(groupCounts.all { it.count >= 0L } && groupCounts.map { it.groupId }.distinct().size == groupCounts.size)
    // Today's task counts are nullable in the payload but required here.
    require(todayTaskGroupCounts != null && todayTaskGroupCounts.all { it.count >= 0L })
    val todayTaskDate = requireNotNull(todayTaskDate)
    LocalDate.parse(todayTaskDate)
    // Pending counts may be absent and then stay null; when present, their counts must be
    // non-negative and their group ids unique.
    val pendingTaskGroupCounts = pendingTaskGroupCounts?.also {
        require(it.all { group -> group.count >= 0L } && it.map { group -> group.groupId }.distinct().size == it.size)
    }?.associate { it.groupId to it.count }
    return StoreCustomerPageSummary(
        totalCount = totalCount,
        customerDebt = BigDecimal(customerDebt),
        storeDebt = BigDecimal(storeDebt),
        emptyBoxBalance = emptyBoxBalance,
        groupCounts = groupCounts.associate { it.groupId to it.count },
        todayTaskDate = todayTaskDate,
        todayTaskGroupCounts = todayTaskGroupCounts.associate { it.groupId to it.count },
        pendingTaskGroupCounts = pendingTaskGroupCounts,
    )
}
