/*
 * Holds one store's points account as received over the network, with amounts kept as decimal
 * strings, and decides whether an enabled account's balance calls for an opening reminder.
 */
package com.zendalia.deviceinfo.data.network

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Properties without defaults (storeId and the four point amounts) must be present when decoding;
 * the others fall back to their defaults.
 */
@Serializable
data class ServicePointAccount(
    val storeId: String,
    val storeName: String = "",
    val enabled: Boolean = false,
    val giftPoints: String,
    val paidPoints: String,
    val debtPoints: String,
    val balancePoints: String,
    val strictBlockFrom: String = "",
    val version: Long = 0,
    val chargingEnabled: Boolean = false,
    val canRecharge: Boolean = false,
    val paymentsReady: Boolean = false,
    val dailyPoints: String = "2.00",
    val pointsPerYuan: String = "1.00",
    val reminderThreshold: String = "10.00"
) {
    /**
     * The cutoff is reminderThreshold, or ten when it is unparsable: with "10.00", "9.50" gives true,
     * "10.00" gives false, and an unparsable balance gives false.
     */
    fun needsOpeningReminder(): Boolean = enabled && (balancePoints.toBigDecimalOrNull()?.let { it < (reminderThreshold.toBigDecimalOrNull() ?: BigDecimal.TEN) } == true)
}
