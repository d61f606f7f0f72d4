/*
 * Converts network recovery payloads into domain values and throws instead of returning partial
 * data when a payload is incomplete or out of range.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.RecoveryAmountsPayload
import com.zendalia.deviceinfo.data.network.RecoveryCandidatePayload
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Goods and empty counts are stringified so they pass through the same RecoveryDraft.values()
 * parsing as typed input; a null result throws IllegalArgumentException.
 */
fun RecoveryAmountsPayload.remaining(): RecoveryRemaining =
  requireNotNull(RecoveryDraft(goods.toString(), empty.toString(), money = cash).values()) { "分析余额数据不完整" }

fun RecoveryCandidatePayload.presentation(): RecoveryCandidate {
  // Throws IllegalArgumentException unless the percent lies in 0..100 and both ids are non-blank.
  require(matchPercent in 0..100 && customerId.isNotBlank() && id.isNotBlank())
  // Unknown statuses become UNAVAILABLE rather than failing; lastDeliveryTime must be ISO-8601
  // instant text for Instant.parse and is shown in the device time zone.
  return RecoveryCandidate(name, "停车位置匹配后综合分析", reasons.map { reason ->
    val status = when (reason.status) {
      "MATCHED" -> RecoveryReasonStatus.MATCHED
      "PARTIAL", "MISMATCHED" -> RecoveryReasonStatus.NEEDS_REVIEW
      else -> RecoveryReasonStatus.UNAVAILABLE
    }
    RecoveryCandidateReason(reason.title, reason.explanation, status)
  }, matchPercent, lastDeliveryTime?.let { DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(it)) }, lastDeliveryBoxes, this)
}
