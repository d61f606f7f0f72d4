package com.zendalia.deviceinfo.ui

/** 快速新建客户时填写的草稿。 */
data class CustomerQuickCreateDraft(
    val name: String,
    val contactName: String,
    val contactPhone: String
)
