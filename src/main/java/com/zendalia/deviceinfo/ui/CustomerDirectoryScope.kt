/*
 * Two directory filters, each pairing a today-only flag with its label resource.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

enum class CustomerDirectoryScope(val todayOnly: Boolean, @param:StringRes val labelRes: Int) {
    ALL(false, R.string.customer_directory_scope_all),
    TODAY(true, R.string.customer_directory_scope_today)
}
