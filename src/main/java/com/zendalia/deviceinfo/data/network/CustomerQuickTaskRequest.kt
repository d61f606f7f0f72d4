/*
 * Serializable request body that names a customer and states which store, user, task, action and
 * versions the caller expects.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates its serializer from the property names.
 */
@Serializable
data class CustomerQuickTaskRequest(
    val clientRequestId: String,
    val customerType: String,
    val name: String,
    val expectedStoreId: String,
    val expectedUserId: String,
    val expectedProfileVersion: Long,
    val expectedTaskKey: String,
    val expectedTaskVersion: Long,
    val expectedAction: String,
    val businessDate: String
)
