/*
 * Reports an image that could not be prepared, naming it and keeping its cause.
 */
package com.zendalia.deviceinfo.data

class CustomerImagePreparationException(label: String, cause: Exception) : IllegalArgumentException(
    "${label}无法处理，请重新拍照或选择其他图片后保存。",
    cause
)
