/*
 * Loads a group's pending proximity tasks for one user, store and task kind, page by page, and
 * fetches the detail card for a single task. Every response is checked against the snapshot, so
 * inconsistent server data fails with an IllegalArgumentException instead of being used. card
 * expects the page returned by index.
 */
package com.zendalia.deviceinfo.nearby

import com.zendalia.deviceinfo.data.network.EggApiClient
import java.util.UUID

class NearbyRepository(private val api: EggApiClient, private val user: String, private val store: String, private val kind: String) {
    suspend fun index(group: String, trip: String): NearbyPage {
        val all = ArrayList<NearbyTask>(); val seen = LinkedHashSet<String>(); var first: NearbyPage? = null; var cursor = ""
        do {
            val page = api.pendingProximity(kind, group, cursor)
            verify(page, group, trip)
            // Every page must stay enabled and carry the first page's revision, so the list comes
            // from one snapshot.
            require(page.enabled && (first == null || first.revision == page.revision))
            // baselineOrder must run 1, 2, 3 without gaps across pages.
            page.items.forEach { task -> require(task.baselineOrder == all.size + 1L); all.add(task) }
            if (first == null) first = page
            val next = page.nextCursor
            // A cursor seen before would loop forever, so it is rejected.
            require(next.isEmpty() || seen.add(next))
            cursor = next
        } while (cursor.isNotEmpty())
        require(all.map { it.taskKey }.distinct().size == all.size)
        return requireNotNull(first).copy(items = all, nextCursor = "")
    }

    suspend fun card(page: NearbyPage, key: String): NearbyPage {
        val response = api.pendingProximity(kind, page.group, taskKey = key, revision = page.revision)
        verify(response, page.group, page.tripKey)
        require(response.enabled && response.revision == page.revision && response.items.size == 1 && response.items[0].taskKey == key)
        val item = response.items[0]
        require(page.items.first { it.taskKey == key } == item)
        // DELIVERY cards are matched by version, every other kind by the purchase card's
        // taskVersion.
        when (kind) { "DELIVERY" -> require(response.deliveryCard?.taskKey == key && response.deliveryCard.version == item.version) else -> require(response.purchaseCard?.taskKey == key && response.purchaseCard.taskVersion == item.version) }
        return response
    }

    private fun verify(page: NearbyPage, group: String, trip: String) {
        require(page.userId == user && page.storeId == store && page.taskType == kind && page.group == group && page.tripKey == trip)
        require(page.revision.length == 64)
        page.items.forEach { require(UUID.fromString(it.taskKey) != null && it.version > 0 && it.priority in setOf("NORMAL", "URGENT")) }
    }
}
