/*
 * Provides loss account and reason options, validates a loss entry by returning its first error
 * message or null, and formats loss timestamps for display.
 */
package com.zendalia.deviceinfo.data.network

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * linkedMapOf keeps insertion order, so accounts list as written.
 */
internal val lossAccounts = linkedMapOf("CASH" to "现金", "WECHAT" to "微信", "ALIPAY" to "支付宝", "OTHER" to "其他")
/**
 * Any kind besides FUNDS and EMPTY_BOXES gets the list that includes SPOILED.
 */
internal fun lossReasons(kind: LossKind): List<Pair<String, String>> = when (kind) {
    LossKind.FUNDS -> listOf("SHORTAGE" to "找零差错", "LOST" to "资金遗失", "OTHER" to "其他")
    LossKind.EMPTY_BOXES -> listOf("BROKEN" to "破损", "LOST" to "遗失", "OTHER" to "其他")
    else -> listOf("BROKEN" to "破损", "SPOILED" to "变质", "LOST" to "遗失", "OTHER" to "其他")
}
/**
 * Checks run in order; the first failing check's message is returned, and null means valid.
 */
internal fun lossValidation(kind: LossKind, quantity: String, reference: String, remark: String, reason: String, available: String?): String? {
    // Up to nine integer digits without leading zeros, optionally followed by one or two decimals
    val regex = Regex("^(0|[1-9][0-9]{0,8})(\\.[0-9]{1,2})?$")
    val value = quantity.toBigDecimalOrNull()
    // 0.00 passes the pattern but fails the positive check.
    return if (!regex.matches(quantity) || value == null || value <= java.math.BigDecimal.ZERO) {
        "请输入大于0的${kind.quantityLabel}，最多两位小数"
    } else if ((kind == LossKind.BOXES || kind == LossKind.EMPTY_BOXES) && value.stripTrailingZeros().scale() > 0) {
        "${kind.quantityLabel}请输入整数"
    } else {
        when {
            // Without a numeric available amount the entry is rejected rather than left uncapped.
            available == null || available.toBigDecimalOrNull() == null -> "请刷新店铺实时数据后再登记"
            value > java.math.BigDecimal(available) -> "${kind.quantityLabel}不能超过当前可用数量"
            reference.isNotEmpty() && !regex.matches(reference) -> "参考损失金额格式不正确，最多两位小数"
            // Counts code points, so supplementary characters count once.
            remark.codePointCount(0, remark.length) > 160 -> "备注最多160字"
            reason == "OTHER" && remark.isBlank() -> "请填写备注，说明本次折损原因"
            else -> null
        }
    }
}
/**
 * Unparseable instants or unknown zone ids yield the fallback text.
 */
internal fun operatingLossDisplayTime(value: String, timezone: String) = runCatching {
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of(timezone)).format(Instant.parse(value))
}.getOrDefault("时间缺失")
