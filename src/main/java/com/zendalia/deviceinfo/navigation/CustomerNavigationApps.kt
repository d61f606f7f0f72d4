/*
 * Turns raw map entries into a display list with one entry per package id, known map packages
 * first and ties in locale-aware title order.
 */
package com.zendalia.deviceinfo.navigation

import java.text.Collator
import java.util.Locale

fun sortCustomerNavigationApps(apps: List<CustomerNavigationApp>): List<CustomerNavigationApp> {
    val collator = Collator.getInstance(Locale.getDefault())
    // A stable sort by provider ordinal runs first, so distinctBy keeps the specific-provider
    // entry over a GENERIC duplicate.
    return apps.sortedWith(compareBy { it.provider.ordinal })
        .distinctBy { it.id }
        // Known map packages first in provider order, everything else as GENERIC, then by title
        .sortedWith { left, right ->
            val leftRank = CustomerMapProvider.entries.firstOrNull { it.packageName == left.id }?.ordinal
                ?: CustomerMapProvider.GENERIC.ordinal
            val rightRank = CustomerMapProvider.entries.firstOrNull { it.packageName == right.id }?.ordinal
                ?: CustomerMapProvider.GENERIC.ordinal
            if (leftRank != rightRank) leftRank.compareTo(rightRank)
            else collator.compare(left.title, right.title)
        }
}
