/*
 * Carries a task key, release id and prepayment method together.
 */
package com.zendalia.deviceinfo.data

data class PurchasePrepaymentMethodChangeInput(
    val taskKey: String,
    val releaseId: String,
    val prepaymentMethod: String
)
