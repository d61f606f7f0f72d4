/*
 * Holds the auth pages' input rules and per-screen lookups: phone and code patterns, header title
 * and description resources for each AuthScreen, and the header size chosen from screen height.
 * The phone helpers turn stored or typed numbers into the bare 11-digit form that PHONE_PATTERN
 * accepts, and afterTextChanged feeds edited text into callbacks.
 */
package com.zendalia.deviceinfo.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.zendalia.deviceinfo.R

internal const val MINIMUM_PASSWORD_LENGTH = 8
internal const val MAXIMUM_PASSWORD_LENGTH = 128

internal val PHONE_PATTERN = Regex("^1\\d{10}$")
/**
 * Accepts exactly four or exactly six digits and nothing else.
 */
internal val VERIFICATION_CODE_PATTERN = Regex("^(?:[0-9]{4}|[0-9]{6})$")

internal val AuthScreen.headerTitleRes: Int
    get() = when (this) {
        AuthScreen.LOGIN -> R.string.auth_login_header_title
        AuthScreen.REGISTER -> R.string.auth_register_header_title
        AuthScreen.STORE_SETUP -> R.string.auth_store_setup_header_title
    }

internal val AuthScreen.headerDescriptionRes: Int
    get() = when (this) {
        AuthScreen.LOGIN -> R.string.auth_login_header_description
        AuthScreen.REGISTER -> R.string.auth_register_header_description
        AuthScreen.STORE_SETUP -> R.string.auth_store_setup_header_description
    }

internal fun resolveAuthHeaderMetrics(
    screenHeightDp: Int,
    screen: AuthScreen
): AuthHeaderMetrics {
    // A height of zero or less skips the thresholds: register gets COMPACT and the other screens
    // get NORMAL.
    if (screenHeightDp <= 0) {
        return if (screen == AuthScreen.REGISTER) {
            AuthHeaderMetrics.COMPACT
        } else {
            AuthHeaderMetrics.NORMAL
        }
    }
    // Register uses higher thresholds than the other screens. At 700 dp, register gets MINIMAL
    // (under 720) while login gets COMPACT (640 to 719).
    return if (screen == AuthScreen.REGISTER) {
        when {
            screenHeightDp < REGISTER_MINIMAL_HEIGHT_THRESHOLD_DP -> AuthHeaderMetrics.MINIMAL
            screenHeightDp < REGISTER_COMPACT_HEIGHT_THRESHOLD_DP -> AuthHeaderMetrics.COMPACT
            else -> AuthHeaderMetrics.NORMAL
        }
    } else {
        when {
            screenHeightDp < GENERAL_MINIMAL_HEIGHT_THRESHOLD_DP -> AuthHeaderMetrics.MINIMAL
            screenHeightDp < GENERAL_COMPACT_HEIGHT_THRESHOLD_DP -> AuthHeaderMetrics.COMPACT
            else -> AuthHeaderMetrics.NORMAL
        }
    }
}

internal fun String?.toMainlandInputPhone(): String {
    // Keeps only a +86 number followed by a 1 and ten more digits, minus the prefix, so
    // +8612345678901 becomes 12345678901; anything else, or null, gives an empty string.
    return this
        ?.takeIf { Regex("^\\+861\\d{10}$").matches(it) }
        ?.removePrefix("+86")
        .orEmpty()
}

internal fun String.validatedPhoneOrNull(): String? {
    // Only outer whitespace is trimmed, so a number with inner spaces or dashes returns null.
    val normalized = trim()
    return normalized.takeIf { PHONE_PATTERN.matches(it) }
}

/** The same conversions for callers that pass the phone as an argument. */
@JvmName("mainlandInputPhoneOf")
internal fun toMainlandInputPhone(phone: String?): String = phone.toMainlandInputPhone()

@JvmName("validatedPhoneOf")
internal fun validatedPhoneOrNull(phone: String): String? = phone.validatedPhoneOrNull()

internal fun EditText.afterTextChanged(onChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(text: Editable?) {
            // A null Editable is passed on as an empty string, and the callback runs after every
            // change, including programmatic setText.
            onChanged(text?.toString().orEmpty())
        }
    })
}

private const val REGISTER_MINIMAL_HEIGHT_THRESHOLD_DP = 720
private const val REGISTER_COMPACT_HEIGHT_THRESHOLD_DP = 880
private const val GENERAL_MINIMAL_HEIGHT_THRESHOLD_DP = 640
private const val GENERAL_COMPACT_HEIGHT_THRESHOLD_DP = 720
