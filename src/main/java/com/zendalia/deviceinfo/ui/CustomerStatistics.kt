/*
 * Computes net debt and builds one statistics section per customer type the user may read. Each
 * section's load state decides whether its summary is exposed.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerPageSummary

import java.math.BigDecimal

/** 客户页统计，只包含当前用户可读取的客户类型。 */
object CustomerStatistics {
    /**
     * Customer debt minus store debt; for example, 500 − 120 = 380. The result is negative when
     * the store owes more.
     */
    fun netDebt(summary: StoreCustomerPageSummary): BigDecimal =
        summary.customerDebt.subtract(summary.storeDebt)

    fun sections(
        delivery: StoreCustomerPageSummary?,
        purchase: StoreCustomerPageSummary?,
        readableTypes: Collection<CustomerBusinessType>,
        loading: Boolean,
        failed: Boolean,
    ): List<CustomerStatisticsSection> {
        // Sections always come out in the order DELIVERY then PURCHASE, limited to the readable
        // types. The loading and failed flags apply to every section alike, and loading takes
        // precedence over failed, which takes precedence over missing data.
        return listOf(CustomerBusinessType.DELIVERY, CustomerBusinessType.PURCHASE)
            .filter { it in readableTypes }
            .map { type ->
                val source = when {
                    type == CustomerBusinessType.PURCHASE -> purchase
                    else -> delivery
                }
                // 只有 READY 状态才携带汇总数据。
                val readState = when {
                    loading -> CustomerStatisticsReadState.LOADING
                    failed -> CustomerStatisticsReadState.FAILED
                    source == null -> CustomerStatisticsReadState.PENDING
                    else -> CustomerStatisticsReadState.READY
                }
                CustomerStatisticsSection(
                    type = type,
                    summary = source.takeIf { readState == CustomerStatisticsReadState.READY },
                    state = readState,
                )
            }
    }
}
