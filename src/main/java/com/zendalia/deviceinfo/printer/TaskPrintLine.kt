/*
 * Immutable row of text with optional columns and trailing values, defaulting to empty.
 */
package com.zendalia.deviceinfo.printer

data class TaskPrintLine(
    val text: String = "",
    val bold: Boolean = false,
    val columns: List<String> = emptyList(),
    val trailing: List<String> = emptyList()
)
