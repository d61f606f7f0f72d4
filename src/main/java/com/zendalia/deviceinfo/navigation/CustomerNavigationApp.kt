/*
 * One selectable map entry; a null component makes launch let the system resolve the URI.
 */
package com.zendalia.deviceinfo.navigation

import android.content.ComponentName
import android.graphics.drawable.Drawable

data class CustomerNavigationApp(
    val id: String,
    val title: String,
    val icon: Drawable?,
    val uri: String,
    val provider: CustomerMapProvider,
    val component: ComponentName? = null,
)
