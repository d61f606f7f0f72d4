/*
 * Serializable page of quick-match results for one query.
 */
@file:JvmName("QuickMatchPageKt")

package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is missing.
 */
@Serializable
data class QuickMatchPage(
    val storeId: String,
    val userId: String,
    val customerType: String,
    val query: String,
    val total: Int,
    val items: List<QuickMatch>,
    // 可选字段，缺省为空字符串
    val nextCursor: String = "",
    val mode: String = "",
)

/*
 * Builds a task label; whitespace-only names count as empty after trimming.
 */
/** 生成带 [员工姓名] 前缀的任务标签；姓名为空时返回通用文案。 */
fun otherEmployeeTaskLabel(name: String): String {
    val n = name.trim()
    return if (n.isEmpty()) "其他员工已有任务" else "[$n]任务"
}
