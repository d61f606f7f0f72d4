/*
 * Holds serializable message templates and a version number; the default texts contain
 * placeholders in braces.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

/**
 * When decoding, omitted fields fall back to version 0 and the built-in texts.
 */
@Serializable
data class InformationTemplates(
    val version: Long = 0,
    val pendingCollection: String = "客户: {客户名称}\n今日送货{送货箱数}x {今日单价}\n回空箱数：{今日回箱}\n其他：{备注信息}\n今日合计金额：{今日合计金额}\n截止当前合计欠款：{总共欠款(含本次)}\n合计空箱：{总计空箱(含本次)}\n日期：{日期}",
    val customerLedger: String = "客户：{客户名称}\n截止当前所有欠款总额：{货款总额(含应收)}\n所有欠空箱总数：{空箱总额(含应收)}\n日期：{日期}"
)
