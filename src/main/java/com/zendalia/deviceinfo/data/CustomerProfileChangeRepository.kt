/*
 * Loads pending customer profile changes from EggApiClient and sends review responses back to it.
 * pending checks the reported count against the item list, then passes each item through map,
 * which rejects any payload that breaks its shape rules. respond checks the key and action, then
 * picks one of two endpoints based on the action.
 */
@file:JvmName("CustomerProfileChangeRepositoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerProfileChangePayload
import com.zendalia.deviceinfo.data.network.CustomerProfileChangeResponseRequest
import com.zendalia.deviceinfo.data.network.EggApiClient

class CustomerProfileChangeRepository(
    private val api: EggApiClient,
) {
    /**
     * Fails with IllegalStateException if count differs from the items size, so a partial list
     * never reaches callers; one bad item also fails the whole call.
     */
    suspend fun pending(): List<CustomerProfileChangeData> = api.pendingCustomerProfileChanges()
        .also { payload -> check(payload.count == payload.items.size) }
        .items
        .map(::map)

    // KEEP/REVERT/DISMISS go through the profile-change response endpoint; APPROVE/REJECT through the customer-change one.
    suspend fun respond(changeKey: String, action: String) {
        require(changeKey.isNotBlank())
        // Anything other than APPROVE or REJECT must be KEEP, REVERT or DISMISS; for example, a
        // lowercase "keep" fails require before any request is sent.
        if (action !in setOf("APPROVE", "REJECT")) {
            require(action in setOf("KEEP", "REVERT", "DISMISS"))
            api.respondCustomerProfileChange(
                changeKey,
                CustomerProfileChangeResponseRequest(action),
            )
            return
        }
        val result = api.respondCustomerChange(changeKey, action)
        // trim removes any quotes that toString leaves on the status value; a missing status
        // becomes "null" and the call returns normally, while INVALIDATED becomes a 409
        // ApiException.
        if (result["status"].toString().trim('"') == "INVALIDATED") {
            throw ApiException(
                code = "CUSTOMER_VERSION_CONFLICT",
                message = "客户资料或账务已变化，申请已失效，请重新提交",
                statusCode = 409,
                requestId = null,
            )
        }
    }

    private fun map(payload: CustomerProfileChangePayload): CustomerProfileChangeData {
        check(payload.changeKey.isNotBlank() && payload.storeId.isNotBlank())
        check(payload.customerId.isNotBlank() && payload.customerName.isNotBlank())
        check(payload.changedByName.isNotBlank())
        check(payload.customerType in setOf("DELIVERY", "PURCHASE"))
        // A CREATED change must carry no field changes and an UPDATED one at least one; any other
        // changeKind fails.
        check(
            (payload.changeKind == "CREATED" && payload.changes.isEmpty()) ||
                (payload.changeKind == "UPDATED" && payload.changes.isNotEmpty()),
        )
        return CustomerProfileChangeData(
            changeKey = payload.changeKey,
            storeId = payload.storeId,
            customerId = payload.customerId,
            customerName = payload.customerName,
            changedByName = payload.changedByName,
            changes = payload.changes.map {
                CustomerProfileFieldChangeData(
                    it.field, it.label, it.beforeValue, it.afterValue,
                    it.beforeImageUrl, it.afterImageUrl,
                )
            },
            createdAt = payload.createdAt,
            changeKind = payload.changeKind,
            customerType = payload.customerType,
            contactName = payload.contactName.trim(),
            contactPhone = payload.contactPhone.trim(),
            customerGroupName = payload.customerGroupName.trim(),
            address = payload.address,
            addressSource = payload.addressSource,
            locationAddress = payload.locationAddress,
            reviewMode = payload.reviewMode,
            containsFinance = payload.containsFinance,
            canReview = payload.canReview,
            reviewDeniedReason = payload.reviewDeniedReason,
        )
    }
}

/*
 * Action strings accepted by the profile-change branch of respond.
 */
const val CUSTOMER_PROFILE_CHANGE_KEEP = "KEEP"

const val CUSTOMER_PROFILE_CHANGE_REVERT = "REVERT"

const val CUSTOMER_PROFILE_CHANGE_DISMISS = "DISMISS"
