/*
 * Pairs a business date and its timezone with that day's fund transfer records.
 */
@file:JvmName("StoreFundTransferHistoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.FundTransferContextPayload
import com.zendalia.deviceinfo.data.network.FundTransferRecordPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class StoreFundTransferHistory(
    val date: LocalDate,
    val zone: ZoneId,
    val records: List<FundTransferRecordPayload>,
)

/*
 * Builds the business day's transfer history from a context payload. It keeps the records whose
 * timestamps fall on the business date in the business timezone, checks each one, and sorts them.
 */
fun FundTransferContextPayload.todayHistory(): StoreFundTransferHistory {
    val businessDate = LocalDate.parse(businessDate)
    val zone = ZoneId.of(businessTimezone)
    val allowedChannels = setOf("CASH", "WECHAT", "ALIPAY", "OTHER")
    // The date is taken in the business zone, so a record at 23:30 UTC counts toward the next day
    // in a zone eight hours ahead.
    val todayRecords = records.filter { record ->
        Instant.parse(record.recordedAt).atZone(zone).toLocalDate() == businessDate
    }
    // Duplicate ids among today's records make the whole call throw IllegalArgumentException.
    require(todayRecords.map { record -> record.id }.distinct().size == todayRecords.size)
    todayRecords.forEach { record ->
        require(record.storeId == storeId)
        // Both channels must be one of the four allowed values and must differ.
        require(record.from in allowedChannels && record.to in allowedChannels && record.from != record.to)
        val amount = BigDecimal(record.amount)
        // An amount of 12.50 passes, while 0 or 1.005 (scale 3) throws.
        require(amount.signum() > 0 && amount.scale() <= 2)
    }
    // Newest first; records with the same timestamp are ordered by numeric id, highest first.
    return StoreFundTransferHistory(
        date = businessDate,
        zone = zone,
        records = todayRecords.sortedWith(
            compareByDescending<FundTransferRecordPayload> { Instant.parse(it.recordedAt) }
                .thenByDescending { it.id.toLong() },
        ),
    )
}
