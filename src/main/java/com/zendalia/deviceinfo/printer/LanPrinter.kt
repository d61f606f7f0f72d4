/*
 * Holds one printer's address, display name and online and checked flags.
 */
package com.zendalia.deviceinfo.printer

data class LanPrinter(
    val ip: String,
    val name: String = "网络打印机",
    val online: Boolean = true,
    val checked: Boolean = true
)
