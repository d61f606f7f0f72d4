package com.zendalia.deviceinfo.ui

/**
 * 描述消息框的类型、文案、按钮和回调配置。
 */
data class ActionMessageDialogConfig(
    val type: MessageType,
    val message: String,
    val buttonSet: DialogButtonSet,
    val title: String? = null,
    val onConfirm: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onBack: () -> Unit = {},
    val confirmLabel: String? = null,
    val cancelLabel: String? = null,
    val scrollMessage: Boolean = false
)
