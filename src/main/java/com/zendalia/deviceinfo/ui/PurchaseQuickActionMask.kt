/*
 * Says how many quick actions are covered, from where, and why.
 */
package com.zendalia.deviceinfo.ui

data class PurchaseQuickActionMask(
    val coveredActionCount: Int,
    val messageRes: Int?,
    val firstCoveredActionIndex: Int = 1,
)
