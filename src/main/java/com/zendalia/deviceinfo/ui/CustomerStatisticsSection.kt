package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerPageSummary

/** 客户统计分区：业务类型、摘要及读取状态。 */
data class CustomerStatisticsSection(
    val type: CustomerBusinessType,
    val summary: StoreCustomerPageSummary?,
    val state: CustomerStatisticsReadState,
)
