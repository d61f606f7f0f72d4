/*
 * Lists the validation errors a store application draft can produce.
 */
package com.zendalia.deviceinfo.ui

/**
 * 门店申请单一轻量申请输入校验错误。
 */
enum class StoreApplicationValidationError {
    STORE_NAME_REQUIRED
}
