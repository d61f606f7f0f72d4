package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

// 新店首次建档清单页展示条目。
internal data class NewStoreSetupItem(
    val kind: NewStoreSetupKind,
    @StringRes val titleRes: Int,
    @DrawableRes val iconRes: Int,
    @ColorRes val iconColorRes: Int
)
