/*
 * Holds five string criteria for statistics queries, each defaulting when omitted.
 */
package com.zendalia.deviceinfo.data.network

data class BusinessStatisticsFilter(
    val category: String = "",
    val kind: String = "",
    val userId: String = "",
    val taskKey: String = "",
    val templateId: String = ""
)
