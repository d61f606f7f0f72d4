/*
 * Background of the store application review page: a vertical gradient from the brand blue behind
 * the white header text down to the pale blue the review card rests on.
 */
package com.zendalia.deviceinfo.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

internal class ReviewGradient : GradientDrawable(
    Orientation.TOP_BOTTOM,
    intArrayOf(Color.rgb(22, 119, 255), Color.rgb(120, 174, 250), Color.rgb(227, 239, 255)),
)
