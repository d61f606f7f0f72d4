/*
 * Describes one customer profile creation or update, with its field changes and review details,
 * and derives boolean flags from the string codes.
 */
package com.zendalia.deviceinfo.data

data class CustomerProfileChangeData(
    val changeKey: String,
    val storeId: String,
    val customerId: String,
    val customerName: String,
    val changedByName: String,
    val changes: List<CustomerProfileFieldChangeData>,
    val createdAt: String,
    val changeKind: String = "UPDATED",
    val customerType: String = "DELIVERY",
    val contactName: String = "",
    val contactPhone: String = "",
    val customerGroupName: String = "",
    val address: String = "",
    val addressSource: String = "MANUAL",
    val locationAddress: String = "",
    val reviewMode: String = "ALREADY_APPLIED",
    val containsFinance: Boolean = false,
    val canReview: Boolean = true,
    val reviewDeniedReason: String = "",
) {
    /**
     * Any reviewMode other than this exact code, including the default, counts as needing no
     * approval.
     */
    val requiresApproval: Boolean
        get() = reviewMode == "APPROVAL_REQUIRED"

    /**
     * Only the CREATED kind marks a new customer; the default UPDATED does not.
     */
    val isNewCustomer: Boolean
        get() = changeKind == "CREATED"
}
