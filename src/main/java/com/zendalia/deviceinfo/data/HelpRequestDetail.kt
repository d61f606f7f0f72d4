/*
 * Bundles a help request summary with its messages and a recharge appeal detail that defaults to
 * null.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.RechargeAppealDetailPayload

data class HelpRequestDetail(
    val summary: HelpRequestSummary,
    val messages: List<HelpRequestMessage>,
    val rechargeAppeal: RechargeAppealDetailPayload? = null,
)
