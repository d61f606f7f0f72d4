/*
 * Keeps the registration consent and the agreement reader of an auth page. The consent row (a
 * check box and a text whose two links open the service agreement and the privacy policy) is
 * built anew for every registration form, and each build starts from the remembered consent.
 * requireConsent reports a missing consent through showConsentError; checking the box clears it
 * through clearConsentError. A link opens an AuthAgreementReaderView over the whole page, loads
 * the document from its raw resource and reports the reader's visibility to onVisibilityChanged.
 * reset drops the consent and closes the reader.
 */
package com.zendalia.deviceinfo.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class AuthAgreementCoordinator(
    private val page: FrameLayout,
    private val showConsentError: () -> Unit,
    private val clearConsentError: () -> Unit,
    private val onVisibilityChanged: (Boolean) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var consented = false
    private var reader: AuthAgreementReaderView? = null
    private var loading: Job? = null
    private var safeTop = 0
    private var safeBottom = 0

    val isReaderOpen: Boolean
        get() = reader != null

    fun createConsentView(): View {
        val context = page.context
        val checkBox = CheckBox(context).apply {
            id = R.id.auth_agreement_checkbox
            isChecked = consented
            contentDescription = context.getString(R.string.auth_agreement_checkbox_description)
            setOnCheckedChangeListener { _, checked ->
                consented = checked
                if (checked) clearConsentError()
            }
        }
        val text = SpannableStringBuilder(context.getString(R.string.auth_agreement_consent))
        for (kind in AuthAgreementKind.values()) {
            val start = text.length
            text.append(context.getString(kind.linkRes))
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = openReader(kind)
            }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(
                ForegroundColorSpan(context.getColor(R.color.accent)),
                start,
                text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        val label = createAuthText(context, "", 13f, R.color.secondary_text).apply {
            id = R.id.auth_agreement_text
            setText(text)
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = 0
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(checkBox)
            addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun requireConsent(): Boolean {
        if (!consented) showConsentError()
        return consented
    }

    fun updateSafeInsets(top: Int, bottom: Int) {
        safeTop = top
        safeBottom = bottom
        reader?.updateSafeInsets(top, bottom)
    }

    /** Returns true when a reader was open and is now closed. */
    fun closeReader(): Boolean {
        val open = reader ?: return false
        loading?.cancel()
        loading = null
        page.removeView(open)
        reader = null
        onVisibilityChanged(false)
        return true
    }

    fun reset() {
        consented = false
        closeReader()
    }

    private fun openReader(kind: AuthAgreementKind) {
        closeReader()
        val view = AuthAgreementReaderView(page.context, kind) { closeReader() }
        page.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.updateSafeInsets(safeTop, safeBottom)
        reader = view
        onVisibilityChanged(true)
        loading = scope.launch {
            val document = runCatching { loadAuthAgreement(page.resources, kind) }.getOrNull()
            if (document != null) view.showDocument(document) else view.showMessage(R.string.auth_agreement_load_failed)
        }
    }
}
