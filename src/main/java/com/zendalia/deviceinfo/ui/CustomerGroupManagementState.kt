/*
 * Holds an immutable snapshot of delivery and purchase customer groups along with their
 * responsibility mappings.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

/**
 * kotlinx serialization needs ManagedCustomerGroup to be serializable too, and every field
 * defaults to empty.
 */
@Serializable
data class CustomerGroupManagementState(
    val deliveryGroups: List<ManagedCustomerGroup> = emptyList(),
    val purchaseGroups: List<ManagedCustomerGroup> = emptyList(),
    val deliveryResponsibilities: Map<String, List<String>> = emptyMap(),
    val purchaseResponsibilities: Map<String, List<String>> = emptyMap(),
    val partialResponsibilityGroups: Set<String> = emptySet()
)
