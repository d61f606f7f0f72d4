/*
 * Groups and searches pending task items, and works out checkbox state, selection toggling and
 * summary chips for a set of selected taskKeys. Every function returns new values and leaves its
 * inputs unchanged.
 */
package com.zendalia.deviceinfo.ui

fun PendingTaskAssignmentItem.assignmentGroupKey(): String {
    // A null groupId maps to "ungrouped", which the final sort places last; any non-null id, even
    // a blank one, gets its own "group:" key.
    return groupId?.let { "group:$it" } ?: "ungrouped"
}

fun pendingAssignmentGroups(
    items: List<PendingTaskAssignmentItem>,
    query: String,
    ungroupedName: String
): List<PendingTaskAssignmentGroup> {
    val trimmedQuery = query.trim()
    // When taskKeys repeat, only the first item is kept. Groups with no matching items are
    // dropped, and each kept group carries both its full sorted list and its search results.
    return items
        .distinctBy { it.taskKey }
        .groupBy { it.assignmentGroupKey() }
        .mapNotNull { (key, groupItems) ->
            val groupName = groupItems.first().groupName.ifBlank { ungroupedName }
            val sortedItems = groupItems.sortedWith(compareBy<PendingTaskAssignmentItem> { it.order }.thenBy { it.name })
            // A blank query or a match on the group name shows the whole group; otherwise only
            // items whose name contains the query, ignoring case.
            val groupMatches = trimmedQuery.isBlank() || groupName.contains(trimmedQuery, ignoreCase = true)
            val searchResults = if (groupMatches) sortedItems else sortedItems.filter {
                it.name.contains(trimmedQuery, ignoreCase = true)
            }
            if (searchResults.isEmpty()) null else PendingTaskAssignmentGroup(
                key,
                groupName,
                sortedItems,
                searchResults
            )
        }
        .sortedWith(compareBy<PendingTaskAssignmentGroup> { it.key == "ungrouped" }.thenBy { it.name })
}

fun pendingAssignmentCheckState(
    items: List<PendingTaskAssignmentItem>,
    selectedKeys: Set<String>
): PendingAssignmentCheckState {
    val keys = items.map { it.taskKey }.toSet()
    // For example, keys {a, b} with only a selected gives 1, so PARTIAL; empty items give 0 and
    // NONE because the 0 branch is checked first.
    val selectedCount = keys.count(selectedKeys::contains)
    return when (selectedCount) {
        0 -> PendingAssignmentCheckState.NONE
        keys.size -> PendingAssignmentCheckState.ALL
        else -> PendingAssignmentCheckState.PARTIAL
    }
}

fun togglePendingAssignmentSelection(
    selectedKeys: Set<String>,
    items: List<PendingTaskAssignmentItem>
): Set<String> {
    val keys = items.map { it.taskKey }.toSet()
    // Removes the keys only when all are already selected and otherwise adds them all; an empty
    // item list leaves selectedKeys unchanged.
    return if (keys.isNotEmpty() && selectedKeys.containsAll(keys)) selectedKeys - keys else selectedKeys + keys
}

fun pendingAssignmentCustomerCount(items: List<PendingTaskAssignmentItem>): Int {
    return items.map { it.customerId }.distinct().size
}

fun pendingAssignmentChips(
    allItems: List<PendingTaskAssignmentItem>,
    selectedKeys: Set<String>,
    ungroupedName: String
): List<PendingTaskAssignmentChip> {
    // An empty query keeps every group, so each group's items list is complete.
    return pendingAssignmentGroups(allItems, "", ungroupedName).flatMap { group ->
        val selectedGroupItems = group.items.filter { it.taskKey in selectedKeys }
        when {
            selectedGroupItems.isEmpty() -> emptyList()
            // A fully selected group with several customers becomes one group chip; otherwise
            // there is one chip per customer, named after that customer's first item.
            selectedGroupItems.size == group.items.size && pendingAssignmentCustomerCount(selectedGroupItems) > 1 -> {
                listOf(
                    PendingTaskAssignmentChip(
                        group.name,
                        selectedGroupItems.map { it.taskKey }.toSet(),
                        pendingAssignmentCustomerCount(selectedGroupItems),
                        true
                    )
                )
            }
            else -> selectedGroupItems.groupBy { it.customerId }.map { (_, customerItems) ->
                PendingTaskAssignmentChip(
                    customerItems.first().name,
                    customerItems.map { it.taskKey }.toSet(),
                    1,
                    false
                )
            }
        }
    }
}
