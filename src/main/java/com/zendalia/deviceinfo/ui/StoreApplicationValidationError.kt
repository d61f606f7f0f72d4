/*
 * Lists the validation errors a store application draft can produce, and finds the first one of
 * a draft.
 */
package com.zendalia.deviceinfo.ui

/**
 * 门店申请单一轻量申请输入校验错误。
 */
enum class StoreApplicationValidationError {
    STORE_NAME_REQUIRED
}

/** The first error of the draft, or null when it can be submitted. */
fun validateStoreApplicationDraft(draft: StoreApplicationDraft): StoreApplicationValidationError? =
    if (draft.normalized().storeName.isEmpty()) StoreApplicationValidationError.STORE_NAME_REQUIRED else null
