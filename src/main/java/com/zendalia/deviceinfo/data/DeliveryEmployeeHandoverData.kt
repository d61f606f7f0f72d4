/*
 * Holds an employee's handover total together with its per-method receipt breakdown.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

data class DeliveryEmployeeHandoverData(
    val totalAmount: BigDecimal,
    val methods: List<DeliveryEmployeeReceiptData>
)
