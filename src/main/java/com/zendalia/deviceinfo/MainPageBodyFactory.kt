/*
 * Builds the main body as one FrameLayout holding the delivery home page and the content host,
 * both filling the parent.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zendalia.deviceinfo.ui.DeliveryHomePageView

internal fun createMainPageBody(
  context: Context,
  deliveryHomePageView: DeliveryHomePageView,
  contentHost: FrameLayout
): View =
  FrameLayout(context).apply {
    addView(deliveryHomePageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // Added second, so the content host draws above the delivery home page.
    addView(contentHost, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }
