/*
 * Builds the "recorded to ledger" notice, both as plain text and as a small styled TextView
 * showing the operator's name and the money amount.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.math.BigDecimal

/**
 * Fills the localized template with the operator name and the amount as formatted by toMoneyText.
 */
internal fun deliveryLedgerRecordedNotice(
    context: Context,
    operatorName: String,
    amount: BigDecimal
): String {
    return context.getString(
        R.string.delivery_ledger_recorded_notice,
        operatorName,
        amount.toMoneyText()
    )
}

/**
 * alignEnd only switches the gravity between END and START. The text content is the same either
 * way.
 */
internal fun createDeliveryLedgerRecordedNoticeView(
    context: Context,
    operatorName: String,
    amount: BigDecimal,
    alignEnd: Boolean = false
): TextView {
    return TextView(context).apply {
        text = deliveryLedgerRecordedNotice(context, operatorName, amount)
        textSize = 12f
        maxLines = 2
        // Long notices are cut to two lines and end with an ellipsis rather than growing the row.
        ellipsize = TextUtils.TruncateAt.END
        gravity = if (alignEnd) Gravity.END else Gravity.START
        // Keeps the view's current font family and adds bold to it.
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.delivery_ledger_notice_text))
    }
}
