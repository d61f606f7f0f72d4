/*
 * Adds the customer quick-collection flow to CustomerRepository: building a context that picks the
 * allowed payment options, submitting a collection, and recovering the result of an earlier
 * collection by its reference. Each step checks the server data against the active account, the
 * expected store and the customer, and throws IllegalArgumentException through require on any
 * mismatch. The employee flag on quickCollect and the "employee:" reference prefix both select the
 * employee receipt route instead of the store route.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiEnvelope
import com.zendalia.deviceinfo.data.network.ApiErrorEnvelope
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerQuickCollectionPayload
import com.zendalia.deviceinfo.data.network.CustomerQuickCollectionRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.math.BigDecimal

/**
 * Fetches bootstrap again on the IO dispatcher to confirm that the account and store have not
 * changed. For an OWNER it offers the store's enabled cash, WeChat and Alipay methods in menu
 * order. Otherwise it offers the server's employee receipt options, with a key-to-name map.
 */
suspend fun CustomerRepository.quickCollectionCustomer(customerId: String): CustomerQuickCollectionContext = withContext(Dispatchers.IO) {
    val payload = api.bootstrap()
    require(payload.user.id == activeAccountId && payload.activeStore?.id == expectedStoreId) { "账号或店铺已变化，请重新进入" }
    // Only an explicit false turns the built-in keyboard off; a null anywhere in the chain keeps
    // it on.
    val useBuiltInKeyboard = payload.personalCommonSettings?.validated()?.useBuiltInKeyboard != false
    // The live access context takes precedence; the stored one is used only when the live one is
    // null.
    return@withContext if ((payload.liveAccessContext ?: payload.accessContext)?.memberRole == "OWNER") {
        val paymentOptions = StorePaymentConfigurationRepository(api).load().let { data -> data.menuOrder("STORE").filter { it in listOf("CASH", "WECHAT", "ALIPAY") && data.optionEnabled(it, "STORE") } }
        require(paymentOptions.isNotEmpty()) { "请先在收款方式中开启一种现金、微信或支付宝方式" }
        CustomerQuickCollectionContext(customer(customerId), useBuiltInKeyboard, paymentOptions, false)
    } else {
        val options = api.employeeReceiptOptions(customerId).options
        require(options.isNotEmpty()) { "请先开启一种送货收款方式" }
        CustomerQuickCollectionContext(customer(customerId), useBuiltInKeyboard, options.map { it.key }, true, options.associate { it.key to it.name })
    }
}

suspend fun CustomerRepository.quickCollect(customerId: String, request: CustomerQuickCollectionRequest, employee: Boolean = false): CustomerQuickCollectionPayload {
    // Stops a request built for another store or account before any network call is made.
    require(request.expectedStoreId == expectedStoreId && request.expectedAccountId == activeAccountId)
    val result = api.createCustomerQuickCollection(customerId, request, employee)
    validateQuickCollection(result, customerId)
    // The server must echo the request field by field, so a reply to a different or stale request
    // is rejected.
    require(result.clientRequestId == request.clientRequestId && result.balanceVersionBefore == request.expectedBalanceVersion)
    // compareTo ignores scale, so "10" and "10.00" match where equals would not.
    require(BigDecimal(result.receivedAmount).compareTo(BigDecimal(request.receivedAmount)) == 0)
    require(result.paymentMethod == request.paymentMethod)
    require(result.differenceHandling == request.differenceHandling && result.remark == request.remark)
    return result
}
suspend fun CustomerRepository.resolveQuickCollection(customerId: String, reference: String): CustomerQuickCollectionPayload {
    val recovery = requireNotNull(api.onlineRecovery) { "请重新登录后核实原收款" }
    val json = Json { ignoreUnknownKeys = true }
    val ownerAccountId = requireNotNull(activeAccountId)
    // References to employee receipts carry an "employee:" prefix
    val route = "POST /api/v1/store/customers/$customerId/${if (reference.startsWith("employee:")) "employee-receipts" else "quick-collections"}"
    // The client request id is the reference with its "employee:" prefix removed.
    val response = recovery.resolveOperation(OpeningRequestReference(reference.removePrefix("employee:"), api.environmentIdentity, ownerAccountId, expectedStoreId), route) { body -> json.decodeFromString<ApiEnvelope<CustomerQuickCollectionPayload>>(body).data.also { validateQuickCollection(it, customerId); require(it.clientRequestId == reference.removePrefix("employee:")) } }
    if (!response.isSuccessful) {
        val error = runCatching { json.decodeFromString<ApiErrorEnvelope>(response.body) }.getOrNull()
        // Falls back to "HTTP_<status>" and a generic message when the error body cannot be
        // parsed.
        throw ApiException(error?.error?.code ?: "HTTP_${response.code}", error?.error?.message ?: "原收款未执行，请刷新后重试", response.code, null)
    }
    return json.decodeFromString<ApiEnvelope<CustomerQuickCollectionPayload>>(response.body).data
}

/**
 * Shared ownership check: the same store, the same customer, and created by the active account.
 */
private fun CustomerRepository.validateQuickCollection(item: CustomerQuickCollectionPayload, customerId: String) = require(item.storeId == expectedStoreId && item.customerId == customerId && item.createdByUserId == activeAccountId)
