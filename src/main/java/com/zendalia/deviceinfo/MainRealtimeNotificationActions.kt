/*
 * Builds the bottom buttons for the platform notification center. A half-width load-more button
 * appears only when a next cursor exists, and a primary back button always comes last.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.ui.DetailPageBottomAction

fun buildPlatformNotificationCenterActions(
    context: Context,
    nextCursor: String?,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
): List<DetailPageBottomAction> = buildList {
    // A null cursor means there are no further pages, so only the back button is added.
    if (nextCursor != null) {
        add(
            DetailPageBottomAction(
                context.getString(R.string.store_notification_load_more),
                onLoadMore,
                false,
            ),
        )
    }
    add(
        DetailPageBottomAction(
            text = context.getString(R.string.action_back),
            onClick = onBack,
            primary = true,
        ),
    )
}
