/*
 * Creates a store customer by building a create request from trimmed contact fields and sending it
 * through api.createStoreCustomer. The response is then turned into a detail by mapDetail, using
 * the same customer type. Location data is prepared only when an initial profile is supplied.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.StoreCustomerCreateRequest
import com.zendalia.deviceinfo.data.network.StoreCustomerUpdateRequest

/**
 * 仓库方法 `create` 的执行体。
 */
internal suspend fun CustomerRepository.createCustomerFlow(
    customerType: String,
    clientRequestId: String,
    groupId: String?,
    name: String,
    contactName: String,
    contactPhone: String,
    initialProfile: StoreCustomerUpdateRequest?,
    expectedUserId: String?,
    creationScene: String,
    recover: Boolean
): StoreCustomerDetail {
        // An unknown type is rejected before any network call, so mapDetail only ever sees a
        // listed type.
        require(customerType in CUSTOMER_REPOSITORY_TYPES) { "客户类型不正确" }
        // Store and user ids for the location profile are sent only when there is an initial
        // profile or a non-empty creation scene; otherwise takeIf makes both null. Name, contact
        // and phone are trimmed, so " Li " is sent as "Li".
        return mapDetail(
            api.createStoreCustomer(
                StoreCustomerCreateRequest(
                    clientRequestId = clientRequestId,
                    customerType = customerType,
                    groupId = groupId,
                    name = name.trim(),
                    contactName = contactName.trim(),
                    contactPhone = contactPhone.trim(),
                    initialProfile = initialProfile?.let { api.prepareCustomerLocation(it, true) },
                    expectedStoreId = expectedStoreId.takeIf { initialProfile != null || creationScene.isNotEmpty() },
                    expectedUserId = expectedUserId.takeIf { initialProfile != null || creationScene.isNotEmpty() },
                    creationScene = creationScene
                ),
                recover = recover
            ),
            customerType
        )
}
