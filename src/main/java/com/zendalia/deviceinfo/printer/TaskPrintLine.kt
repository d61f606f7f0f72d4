package com.zendalia.deviceinfo.printer

internal data class TaskPrintLine(
    val text: String = "",
    val bold: Boolean = false,
    val columns: List<String> = emptyList(),
    val trailing: List<String> = emptyList()
)
