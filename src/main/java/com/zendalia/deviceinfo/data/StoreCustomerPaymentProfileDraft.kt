/*
 * Draft payment profile made of method drafts, with an optional preferred method.
 */
package com.zendalia.deviceinfo.data

data class StoreCustomerPaymentProfileDraft(
    val preferredMethod: String?,
    val methods: List<StoreCustomerPaymentMethodDraft>
)
