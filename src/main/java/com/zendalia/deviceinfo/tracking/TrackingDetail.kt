/*
 * Builds a tappable text row that opens a TrackingDetail dialog for the given task.
 */
package com.zendalia.deviceinfo.tracking

import android.content.Context
import android.graphics.Color
import android.widget.TextView

fun trackingEntry(context: Context, task: String): TextView {
    return TextView(context).apply {
        text = "线路查看  ›"; textSize = 16f; setTextColor(Color.rgb(23, 100, 192))
        setPadding(32, 24, 32, 24); contentDescription = "线路查看"
        setOnClickListener { TrackingDetail(context, task).show() }
    }
}
