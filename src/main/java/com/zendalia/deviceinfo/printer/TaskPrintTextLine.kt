/*
 * One receipt line: text with bold, enlarged and centered flags, plus optional column cells and
 * widths.
 */
package com.zendalia.deviceinfo.printer

data class TaskPrintTextLine(
    val text: String,
    val bold: Boolean = false,
    val enlarged: Boolean = false,
    val centered: Boolean = false,
    val columns: List<String> = emptyList(),
    val columnWidths: List<Int> = emptyList()
)
