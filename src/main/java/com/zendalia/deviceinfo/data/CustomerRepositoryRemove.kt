/*
 * Disables a customer under optimistic version checks, then rejects any reply that names another
 * customer or store, is not DISABLED, or moves the versions other than bumping the profile version
 * by one.
 */
package com.zendalia.deviceinfo.data

internal suspend fun CustomerRepository.removeChecked(
    expectedProfileVersion: Long,
    expectedBalanceVersion: Long,
    customerId: String
) {
    require(expectedProfileVersion >= 0 && expectedBalanceVersion >= 0) { "客户版本无效" }
    val normalizedCustomerId = customerId.requirePortableId()
    val response = api.removeStoreCustomer(
        customerId = normalizedCustomerId,
        expectedProfileVersion = expectedProfileVersion,
        expectedBalanceVersion = expectedBalanceVersion
    )
    require(response.id == normalizedCustomerId && response.storeId == expectedStoreId) { "服务端删除了错误客户" }
    require(response.status == "DISABLED") { "服务端尚未确认客户删除" }
    // For example, expected profile version 3 must come back as 4, while the balance version stays
    // as sent.
    require(response.profileVersion == expectedProfileVersion + 1) { "客户删除版本未更新" }
    require(response.balanceVersion == expectedBalanceVersion) { "客户删除意外修改了账务版本" }
}
