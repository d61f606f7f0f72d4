/*
 * Lists the sections of the customer edit form, each paired with the string resource for its
 * label.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

enum class CustomerEditSection(val labelRes: Int) {
    BASIC(R.string.customer_edit_section_basic),
    ACCOUNT(R.string.customer_edit_section_account),
    OTHER(R.string.customer_edit_section_other)
}
