/*
 * Holds customer groups plus delivery and purchase responsibility lists keyed by string; every
 * field except groups defaults to empty.
 */
package com.zendalia.deviceinfo.data

data class StoreCustomerGroupDirectoryData(
    val groups: List<StoreCustomerGroupData>,
    val deliveryResponsibilities: Map<String, List<String>> = emptyMap(),
    val purchaseResponsibilities: Map<String, List<String>> = emptyMap(),
    val partialResponsibilityGroups: Set<String> = emptySet()
)
