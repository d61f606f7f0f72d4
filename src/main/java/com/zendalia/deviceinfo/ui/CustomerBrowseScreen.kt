/*
 * The three customer browsing views: directory, a single group, or search.
 */
package com.zendalia.deviceinfo.ui

enum class CustomerBrowseScreen { DIRECTORY, GROUP, SEARCH }
