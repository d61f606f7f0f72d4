/*
 * Holds the shop name, footer, print-time format and their visibility toggles for printing.
 * validated() returns a trimmed, checked copy, and withEnabled flips one toggle without
 * validating.
 */
package com.zendalia.deviceinfo.printer

import kotlinx.serialization.Serializable

@Serializable
data class PrinterPrintContent(
    val shopName: String = "",
    val footer: String = DEFAULT_FOOTER,
    val showPrintTime: Boolean = true,
    val showShopName: Boolean = true,
    val showFooter: Boolean = true,
    val timeFormat: PrinterTimeFormat = PrinterTimeFormat.FULL_SECONDS,
) {
    fun validated(): PrinterPrintContent {
        val clean = copy(shopName = shopName.trim(), footer = footer.trim())
        // Trimming first means a whitespace-only shop name counts as empty, which is allowed only
        // while showShopName is false.
        require(!clean.showShopName || clean.shopName.isNotEmpty()) { "请填写店铺名称，或关闭店铺名称开关" }
        // Counts code points, so a character outside the Basic Multilingual Plane counts once
        // toward 24.
        require(clean.shopName.codePointCount(0, clean.shopName.length) <= 24) { "店铺名称最多24字" }
        require(clean.footer.codePointCount(0, clean.footer.length) <= 60) { "页脚最多60字" }
        // Rejects characters below space (tab and newline included), DEL, the C1 range and the
        // Unicode line and paragraph separators.
        require((clean.shopName + clean.footer).none { character ->
            character < ' ' || character in '\u007F'..'\u009F' || character == '\u2028' || character == '\u2029'
        }) { "打印文字不能包含换行或控制字符" }
        return clean
    }

    fun withEnabled(field: PrinterContentField, enabled: Boolean): PrinterPrintContent = when (field) {
        PrinterContentField.SHOP -> copy(showShopName = enabled)
        PrinterContentField.FOOTER -> copy(showFooter = enabled)
        PrinterContentField.TIME -> copy(showPrintTime = enabled)
    }

    companion object {
        const val DEFAULT_FOOTER = "中文、数字与店铺名称打印预览"
    }
}
