/*
 * Builds the invitation share link from a checked invitation code. Also creates the small bold
 * badge that labels the invitation activity.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView
import com.zendalia.deviceinfo.R

private const val INVITATION_SHARE_URL = "https://downloads.example/down.html"

internal fun invitationShareURL(code: String): String {
    // Only a lowercase v followed by 3 to 30 digits is accepted, such as v1234. Anything else
    // throws IllegalArgumentException with this message.
    require(code.matches(Regex("""v[0-9]{3,30}"""))) { "邀请码无效，请重新获取" }
    // The code is appended without URL encoding; the pattern above limits it to characters that
    // need none.
    return "$INVITATION_SHARE_URL?share=$code"
}

internal fun createInvitationActivityBadge(context: Context): TextView = TextView(context).apply {
    setText(R.string.share_invitation_activity)
    textSize = 11f
    setTypeface(typeface, Typeface.BOLD)
    gravity = Gravity.CENTER
    setTextColor(context.getColor(R.color.share_invitation_badge_text))
    setPadding(context.dp(8), context.dp(3), context.dp(8), context.dp(3))
    background = BusinessVisualStyle.createSurface(
        context,
        R.color.share_invitation_badge_background,
        100
    )
}
