package com.zendalia.deviceinfo.ui

/** Baseline horizontal page margin, in dp. */
const val APP_PAGE_HORIZONTAL_MARGIN_DP = 8
