/*
 * Pairs a business date and its timezone with that day's fund transfer records.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.FundTransferRecordPayload
import java.time.LocalDate
import java.time.ZoneId

data class StoreFundTransferHistory(
    val date: LocalDate,
    val zone: ZoneId,
    val records: List<FundTransferRecordPayload>,
)
