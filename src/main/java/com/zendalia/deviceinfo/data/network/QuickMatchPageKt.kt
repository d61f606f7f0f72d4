/*
 * Builds a task label; whitespace-only names count as empty after trimming.
 */
@file:JvmName("QuickMatchPageKt")

package com.zendalia.deviceinfo.data.network

/** 生成带 [员工姓名] 前缀的任务标签；姓名为空时返回通用文案。 */
fun otherEmployeeTaskLabel(name: String): String {
    val n = name.trim()
    return if (n.isEmpty()) "其他员工已有任务" else "[$n]任务"
}
