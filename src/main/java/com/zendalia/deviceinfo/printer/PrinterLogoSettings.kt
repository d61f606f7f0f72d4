/*
 * Holds a printer logo configuration as a serializable value that defaults to a 20 by 20 mm brand
 * logo; validated() throws IllegalArgumentException on the first broken rule, else returns this
 * same instance.
 */
package com.zendalia.deviceinfo.printer

import kotlinx.serialization.Serializable

@Serializable
data class PrinterLogoSettings(
    val storeId: String = "",
    val accountId: String = "",
    val source: String = "BRAND",
    val enabled: Boolean = true,
    val widthMm: Int = 20,
    val heightMm: Int = 20,
    val aspectLocked: Boolean = true,
    val version: Long = 0,
    val lastRequestId: String = "",
    val fileKey: String = "",
    val objectHash: String = "",
    val fileSize: Long = 0,
    val imageUrl: String = "",
    val profileObjectHash: String = ""
) {
    /** 校验Logo设置；自定义Logo还必须具备文件键、对象哈希和有效的文件大小。 */
    fun validated(): PrinterLogoSettings {
        require(source in setOf("BRAND", "CUSTOM")) { "品牌Logo设置无效，请刷新后重试" }
        // Both bounds are inclusive, so 5 and 60 pass while 4 or 61 fails.
        require(widthMm in 5..60 && heightMm in 5..60 && version >= 0) { "品牌Logo设置无效，请刷新后重试" }
        // Brand source skips file checks; custom needs nonblank fileKey and objectHash, and
        // fileSize from 1 to MAXIMUM_BYTES, so 0 fails.
        require(source != "CUSTOM" || fileKey.isNotBlank() && objectHash.isNotBlank() && fileSize in 1..MAXIMUM_BYTES) {
            "自定义Logo尚未保存完成"
        }
        return this
    }

    companion object {
        /**
         * 1024 × 1024 bytes.
         */
        const val MAXIMUM_BYTES = 1_048_576L
    }
}
