/*
 * Serializable request body for creating a store customer, which can carry an initial profile and
 * the store and user it is expected to belong to.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Callers must supply clientRequestId, customerType, name and contactName; the other fields
 * default to null or an empty string.
 */
@Serializable
data class StoreCustomerCreateRequest(
    val clientRequestId: String,
    val customerType: String,
    val groupId: String? = null,
    val name: String,
    val contactName: String,
    val contactPhone: String = "",
    val initialProfile: StoreCustomerUpdateRequest? = null,
    val expectedStoreId: String? = null,
    val expectedUserId: String? = null,
    val creationScene: String = ""
)
