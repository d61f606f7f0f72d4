/*
 * Builds a full-screen reader page for one agreement by stacking, top to bottom, a top inset
 * spacer, a title bar, a scrolling content column, a return button and a bottom inset spacer. The
 * page starts with a loading message. Callers then replace it with showDocument once a document
 * has loaded, or with showMessage for another string resource; both clear the column first. The
 * back arrow and the return button both run the same onBack callback. updateSafeInsets sets the
 * heights of the two spacers from the system insets.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

@SuppressLint("ViewConstructor")
internal class AuthAgreementReaderView(
    context: Context,
    kind: AuthAgreementKind,
    onBack: () -> Unit
) : LinearLayout(context) {
    /**
     * Starts at zero height; updateSafeInsets grows it to the top inset so the header colour
     * extends above the title bar.
     */
    private val topSafeArea = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_header_background))
    }
    private val content = createAuthFormContainer(context).apply {
        id = R.id.auth_agreement_reader_content
    }
    private val returnButton = DetailPageBottomButton(
        context,
        DetailPageBottomAction(context.getString(R.string.auth_agreement_return), onBack, secondary = true)
    ).apply {
        id = R.id.auth_agreement_reader_return
    }
    /**
     * Hidden until a positive bottom inset arrives, so it takes no space when there is no bottom
     * inset.
     */
    private val navigationButtonArea = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_header_background))
        visibility = View.GONE
    }

    init {
        id = R.id.auth_agreement_reader
        orientation = VERTICAL
        // Clickable and focusable so touches on this page are consumed rather than passing to
        // views beneath it.
        isClickable = true
        isFocusableInTouchMode = true
        setBackgroundColor(context.getColor(R.color.card_background))
        addView(topSafeArea, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, 0))
        addView(
            PageTitleBar(context).also {
                it.showDetailTitle(context.getString(kind.titleRes)) { onBack() }
                it.setBackButtonViewId(R.id.auth_agreement_reader_back)
            },
            android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(58))
        )
        addView(
            createAuthPageScroll(context).apply {
                id = R.id.auth_agreement_reader_scroll
                addView(content, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            },
            android.widget.LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        )
        addView(returnButton, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(54)))
        addView(navigationButtonArea, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, 0))
        showMessage(R.string.auth_agreement_loading)
    }

    fun updateSafeInsets(top: Int, bottom: Int) {
        updateAuthHeight(topSafeArea, top)
        // Negative values are clamped, e.g. -5 becomes 0, leaving the spacer at zero height and
        // GONE.
        val safeBottom = bottom.coerceAtLeast(0)
        updateAuthHeight(navigationButtonArea, safeBottom)
        navigationButtonArea.visibility = if (safeBottom > 0) View.VISIBLE else View.GONE
    }

    fun showDocument(document: AuthAgreementDocument) {
        content.removeAllViews()
        content.addView(
            createAuthText(context, document.title, 22f, R.color.delivery_control_navy, bold = true),
            authFormItemParams(context, 0)
        )
        document.paragraphs.forEach { paragraph ->
            val heading = isAuthAgreementHeading(paragraph)
            content.addView(
                createAuthText(
                    context,
                    paragraph,
                    if (heading) 18f else 16f,
                    if (heading) R.color.detail_header_gradient_end else R.color.primary_text,
                    bold = heading
                ).apply {
                    setLineSpacing(dp(4).toFloat(), 1.15f)
                },
                authFormItemParams(context, if (heading) 22 else 12)
            )
        }
    }

    fun showMessage(messageRes: Int) {
        content.removeAllViews()
        content.addView(createAuthText(context, context.getString(messageRes), 14f, R.color.secondary_text))
    }
}
