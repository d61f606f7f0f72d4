/*
 * Lets any Activity reach the shared AppContainer; the cast throws ClassCastException if the
 * Application is another class.
 */
@file:JvmName("ZendaLiaApplicationKt")

package com.zendalia.deviceinfo

import android.app.Activity

internal fun Activity.appContainer(): AppContainer =
    (application as ZendaLiaApplication).appContainer

/** The same container for callers that pass the activity as an argument. */
@JvmName("appContainerOf")
internal fun appContainer(activity: Activity): AppContainer = activity.appContainer()
