/*
 * Lists the button combinations a dialog can show.
 */
package com.zendalia.deviceinfo.ui

/** 弹窗可用的按钮组合。 */
enum class DialogButtonSet {
    CONFIRM,
    CANCEL_CONFIRM,
    BACK_CONFIRM,
}
