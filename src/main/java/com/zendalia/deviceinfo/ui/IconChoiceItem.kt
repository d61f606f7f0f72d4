/*
 * Holds one option: its id, the title shown and an optional icon.
 */
package com.zendalia.deviceinfo.ui

import android.graphics.drawable.Drawable

data class IconChoiceItem(val id: String, val title: String, val icon: Drawable?)
