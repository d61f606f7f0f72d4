/*
 * Serializable request body for a pending-selection query, carrying filters, paging cursor, rules
 * and a summary flag.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only taskType is required; other fields take their defaults, so limit is 50 unless given.
 */
@Serializable data class PendingSelectionQueryPayload(val taskType: String, val search: String = "", val groupKey: String = "", val groupKeys: List<String> = emptyList(), val cursor: String = "", val limit: Int = 50, val rules: List<PendingSelectionRulePayload> = emptyList(), val includeSummary: Boolean = false,)
