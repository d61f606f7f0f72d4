/*
 * Lists the three optional receipt sections, each with a stable key string.
 */
package com.zendalia.deviceinfo.printer

enum class PrinterContentField(val title: String, val key: String) {
    SHOP("", "shop"),
    FOOTER("", "footer"),
    TIME("", "time")
}
