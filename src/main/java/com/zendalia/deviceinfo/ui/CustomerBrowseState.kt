/*
 * Holds the customer browsing state and turns it into a delivery-order query. Because every setter
 * is private, only the methods below change the state. enterGroup, search and returnToDirectory
 * move between screens and reset the query, search type and sorting, so each screen starts from
 * its defaults. ordering and visibleTypes read the current screen to decide what to request and
 * which business types to show.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderQuery

class CustomerBrowseState(initialType: CustomerBusinessType) {
    var searchType: CustomerBusinessType? = null
        private set
    var directoryScope = CustomerDirectoryScope.ALL
        private set
    var type = initialType
        private set
    var section = CustomerDirectorySection.forType(initialType)
        private set
    var categoryId = "all-customers"
        private set
    var query = ""
        private set
    var screen = CustomerBrowseScreen.DIRECTORY
        private set
    var sort = CustomerSortMode.DELIVERY_ORDER
        private set
    var ascending = true
        private set

    fun enterGroup(type: CustomerBusinessType, categoryId: String, todayOnly: Boolean = false) {
        this.type = type
        section = CustomerDirectorySection.forType(type, todayOnly)
        directoryScope = if (todayOnly) {
            CustomerDirectoryScope.TODAY
        } else {
            CustomerDirectoryScope.ALL
        }
        this.categoryId = categoryId
        query = ""
        searchType = null
        screen = CustomerBrowseScreen.GROUP
        sort = CustomerSortMode.DELIVERY_ORDER
        ascending = true
    }

    fun selectDirectoryScope(scope: CustomerDirectoryScope) {
        directoryScope = scope
        // Choosing a scope also leaves any active search.
        returnToDirectory()
    }

    fun search(value: String) {
        // Refining an existing search keeps the chosen search type, but starting a new search
        // clears it.
        val wasSearching = screen == CustomerBrowseScreen.SEARCH
        query = value.trim()
        // Input that is empty or only whitespace ends the search rather than searching for
        // nothing.
        if (query.isEmpty()) {
            returnToDirectory()
            return
        }
        if (!wasSearching) searchType = null
        screen = CustomerBrowseScreen.SEARCH
    }

    fun selectSearchType(type: CustomerBusinessType?) {
        searchType = type
    }

    fun returnToDirectory() {
        query = ""
        searchType = null
        screen = CustomerBrowseScreen.DIRECTORY
    }

    fun selectSort(value: CustomerSortMode) {
        // Picking the current mode again flips the direction. Switching to another mode starts
        // ascending only for DELIVERY_ORDER and descending for any other mode.
        ascending = if (sort == value) !ascending
        else value == CustomerSortMode.DELIVERY_ORDER
        sort = value
    }

    fun ordering(forType: CustomerBusinessType): CustomerDeliveryOrderQuery {
        // Group filters and sorting apply only on the GROUP screen and only to the group's own
        // type; every other type gets the default order.
        val grouped = screen == CustomerBrowseScreen.GROUP && forType == type
        return CustomerDeliveryOrderQuery(
            when {
                // The category sent is empty for "all-customers" or outside a group, "ungrouped"
                // as it is, and otherwise the text after the last hyphen, so "abc-42" sends "42".
                !grouped || categoryId == "all-customers" -> ""
                categoryId == "ungrouped" -> "ungrouped"
                else -> categoryId.substringAfterLast("-")
            },
            if (screen == CustomerBrowseScreen.SEARCH) query else "",
            grouped && !ascending,
            if (grouped) sort.name else CustomerSortMode.DELIVERY_ORDER.name,
            if (grouped && section.todayOnly) "TODAY_PENDING" else "",
        )
    }

    fun visibleTypes(readable: Collection<CustomerBusinessType>): List<CustomerBusinessType> =
        when (screen) {
            // The directory screen shows no type lists.
            CustomerBrowseScreen.DIRECTORY -> emptyList()
            // In a group, the group's type is shown only if it is readable.
            CustomerBrowseScreen.GROUP -> listOf(type).filter(readable::contains)
            // In a search, a null search type shows every readable type.
            CustomerBrowseScreen.SEARCH -> readable.filter { searchType == null || it == searchType }
        }
}
