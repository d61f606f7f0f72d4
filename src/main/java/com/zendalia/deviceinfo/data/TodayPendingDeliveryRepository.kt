/*
 * Builds today's pending-task view for one customer mode, DELIVERY by default, through
 * CustomerRepository. directory returns the groups that have pending work, with their counts, plus
 * the business date. page fetches pending delivery-order cards filtered by group or search text
 * and validates each card. The date from directory is meant to be passed back into page, so that a
 * first page can detect a business-day change.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderQuery
import java.time.LocalDate

internal class TodayPendingDeliveryRepository(
    private val customers: CustomerRepository,
    private val mode: PendingCustomerMode = PendingCustomerMode.DELIVERY
) {
    suspend fun directory(types: Set<String>): TodayPendingDirectory {
        // The types must include this mode, because getValue below throws for a missing summary.
        require(mode.name in types)
        val page = customers.browsePage("DIRECTORY", "ALL", CustomerDeliveryOrderQuery(), types)
        val summary = page.summaries.getValue(mode.name)
        val counts = requireNotNull(summary.pendingTaskGroupCounts) {
            "服务端尚未提供全部待处理统计"
        }
        val directory = requireNotNull(page.directory)
        val groups = directory.groups.filter { it.customerType == mode.name }.associateBy { it.id.toString() }
        // Every counted group id must still exist among this mode's groups; otherwise the listing
        // is stale.
        require(counts.keys.all { it == null || it in groups }) { "待处理分组已经变化，请重新加载" }
        // Groups with zero or missing counts are dropped. For example, counts {"3":2,"5":0,null:1}
        // yield group 3, then an ungrouped entry with 1.
        val visibleGroups = directory.groups.filter { it.customerType == mode.name }
            .filter { (counts[it.id.toString()] ?: 0L) > 0 }
            .map { TodayPendingGroup(it.id.toString(), it.name, counts.getValue(it.id.toString())) }
            .toMutableList()
        // Customers without a group are counted under the null key.
        counts[null]?.takeIf { it > 0 }?.let { visibleGroups += TodayPendingGroup("ungrouped", "未分组", counts.getValue(null)) }
        return TodayPendingDirectory(
            requireNotNull(summary.todayTaskDate),
            counts.values.sum(),
            visibleGroups
        )
    }

    suspend fun page(group: String?, query: String?, cursor: String?, date: String?): StoreCustomerPage {
        val page = customers.customerPage(
            mode.name,
            cursor,
            ordering = CustomerDeliveryOrderQuery(
                group = group.orEmpty(),
                search = query.orEmpty(),
                sort = "DELIVERY_ORDER",
                taskFilter = "PENDING"
            )
        )
        page.customers.forEach { card ->
            val task = requireNotNull(mode.task(card))
            LocalDate.parse(task.scheduledDate)
            require(
                task.version > 0 &&
                    (!mode.isDelivery || task.priority in setOf("NORMAL", "URGENT"))
            )
        }
        // Only the first page, with a null cursor, compares the business date.
        if (cursor == null) {
            require(page.summary?.todayTaskDate == date) { "营业日已经变化，请重新加载" }
        }
        return page
    }
}
