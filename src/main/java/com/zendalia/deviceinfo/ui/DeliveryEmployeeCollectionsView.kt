/*
 * Lists an employee's collected amounts, one row per handover method, followed by a cash note.
 * Rows are separated by lines, with the method name on the left and a larger amount aligned to the
 * end. When no handover data exists, only an unavailable message is shown. Text, rows, lines,
 * money formatting and layout params all come from one DeliveryHandoverUi instance.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryEmployeeHandoverData
import com.zendalia.deviceinfo.data.normalizedHandoverMethods

class DeliveryEmployeeCollectionsView(context: Context, handover: DeliveryEmployeeHandoverData?) :
    LinearLayout(context) {
    init {
        orientation = VERTICAL
        val ui = DeliveryHandoverUi(context)
        contentDescription = context.getString(R.string.delivery_closing_employee_collections)
        // Without data, only the unavailable text appears; the cash note is skipped.
        if (handover == null) {
            addView(ui.text(context.getString(R.string.delivery_closing_employee_collections_unavailable), 11f), ui.full())
        } else {
            // Methods are normalized before listing, and a line is added before every row except
            // the first.
            handover.methods.normalizedHandoverMethods().forEachIndexed { index, method ->
                if (index > 0) addView(ui.line(), ui.full())
                addView(
                    ui.row().apply {
                        setPadding(0, ui.dp(9), 0, ui.dp(9))
                        addView(
                            ui.text(method.methodName, 12f),
                            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                                marginEnd = ui.dp(10)
                            }
                        )
                        addView(ui.text(ui.money(method.amount), 15f, true, R.color.primary_text))
                    },
                    ui.full()
                )
            }
            addView(
                ui.text(context.getString(R.string.delivery_handover_cash_note), 11f),
                ui.full(8)
            )
        }
        // The bottom padding applies in both branches.
        setPadding(0, 0, 0, ui.dp(12))
    }
}
