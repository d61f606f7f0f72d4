package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerImageDraft
import com.zendalia.deviceinfo.data.StoreCustomerPaymentMethodDraft
import com.zendalia.deviceinfo.data.StoreCustomerProfileDraft

/**
 * 轻量建档草稿。
 */
data class CustomerSimpleProfileDraft(
    val name: String,
    val profile: StoreCustomerProfileDraft,
    val images: List<StoreCustomerImageDraft>,
    val paymentMethods: List<StoreCustomerPaymentMethodDraft>,
)
