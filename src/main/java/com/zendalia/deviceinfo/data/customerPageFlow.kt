/*
 * Reads one page of customers of a given type. The arguments are checked first, then the server
 * must send a summary only with the first page. The payload is mapped by mapCustomerPage.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderQuery

/** 客户分页读取缺一不可：首屏必须带汇总，继续加载必须只带游标。 */
internal suspend fun CustomerRepository.customerPageFlow(
        customerType: String,
        limit: Int,
        cursor: String?,
        ordering: CustomerDeliveryOrderQuery?
): StoreCustomerPage {
        require(customerType in CUSTOMER_REPOSITORY_TYPES) { "客户类型不正确" }
        // A limit of 0 or 21 throws before the request is made.
        require(limit in 1..20) { "客户分页数量不正确" }
        val payload = api.storeCustomers(
            customerType = customerType,
            cursor = cursor,
            limit = limit,
            deliveryOrder = ordering
        )
        // A null cursor requires a summary, and a non-null cursor forbids one.
        require((cursor == null) == (payload.summary != null)) { "客户分页统计范围不正确" }
        return mapCustomerPage(payload, customerType)
}
