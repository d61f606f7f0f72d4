/*
 * Holds one store image, and construction fails when the slot or either image address is invalid.
 */
package com.zendalia.deviceinfo.ui

/** 客户店铺图片：槽位为 1 到 3，缩略图和预览地址不能为空。 */
data class CustomerStoreImageData(
    val slot: Int,
    val fileKey: String,
    val thumbnailUri: String,
    val previewUri: String,
) {
    /**
     * require throws IllegalArgumentException, so no instance with invalid data can exist; fileKey
     * is not checked.
     */
    init {
        require(slot in 1..3) { "客户店铺图片槽位必须为1到3" }
        require(thumbnailUri.isNotBlank() && previewUri.isNotBlank()) { "客户店铺图片地址不能为空" }
    }
}
