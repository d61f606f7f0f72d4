/*
 * Builds a scrollable store-setup form with referral code, store name, contact name and phone
 * fields, and keeps an immutable AuthStoreSetupDraft in step with every edit. Each field's text
 * watcher replaces the draft through updateDraft, which clears any shown error and passes the new
 * draft to onDraftChanged. Tapping the primary button runs submitStore. It trims the values and
 * checks them in a fixed order, then either shows a message under the fields or hands the
 * normalized draft to onComplete with a callback for reporting later errors. When isResubmission
 * is true, the caption and back label use resubmission text instead of string resources.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import java.util.Locale
import kotlin.text.Regex

/**
 * The view needs a draft and callbacks when it is built, so it has no constructor that layout
 * inflation could call; the lint check for that is suppressed.
 */
@SuppressLint("ViewConstructor")
class AuthStoreSetupPageView(
    context: Context,
    initialDraft: AuthStoreSetupDraft,
    private val onDraftChanged: (AuthStoreSetupDraft) -> Unit,
    private val onBack: () -> Unit,
    private val onComplete: (
        draft: AuthStoreSetupDraft,
        showError: (message: String) -> Unit
    ) -> Unit,
    private val isResubmission: Boolean = false
) : ScrollView(context) {
    /**
     * Holds the latest field values; each edit swaps in a copy with one field changed, and
     * submitStore reads this rather than the input views.
     */
    private var draft: AuthStoreSetupDraft = initialDraft
    /**
     * This is the error line under the fields: both showError overloads write here, and any draft
     * change empties it.
     */
    private lateinit var feedbackView: TextView

    init {
        // Fills the viewport so the form is at least as tall as the visible area even when its
        // rows are short.
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        setBackgroundColor(context.getColor(R.color.card_background))
        val form = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Bottom padding is 6dp more than the other sides: 24 + 6 = 30dp.
            setPadding(
                dp(HORIZONTAL_PADDING_DP),
                dp(VERTICAL_PADDING_DP),
                dp(HORIZONTAL_PADDING_DP),
                dp(VERTICAL_PADDING_DP + 6)
            )
        }

        form.addView(
            createBackAction(),
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(36)
            )
        )
        form.addView(
            createText(
                text = if (isResubmission) "请修改店铺资料后重新提交审核" else context.getString(R.string.auth_store_setup_success_caption),
                sizeSp = 14f,
                colorRes = R.color.delivery_customer_empty_value,
                bold = true
            ),
            itemParams(topMargin = 13)
        )

        // The visible-password variation stops the keyboard from offering suggestions or
        // autocorrect on the code, while the letters stay visible.
        val referralInput = createInput(
            R.string.auth_store_referral_label,
            R.string.auth_store_referral_hint,
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            draft.referralCode,
            EditorInfo.IME_ACTION_NEXT
        ) { value ->
            updateDraft(draft.copy(referralCode = value))
        }.apply {
            inputView.tag = "onboarding.referralCode"
        }
        form.addView(referralInput, itemParams(topMargin = 20))

        val nameInput = createInput(
            R.string.auth_store_name_label,
            R.string.auth_store_name_hint,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
            draft.storeName,
            EditorInfo.IME_ACTION_NEXT
        ) { value ->
            updateDraft(draft.copy(storeName = value))
        }
        form.addView(nameInput, itemParams(topMargin = 20))
        val contactInput = createInput(
            R.string.auth_store_contact_label,
            R.string.auth_store_contact_hint,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
            draft.contactName,
            EditorInfo.IME_ACTION_NEXT
        ) { value ->
            updateDraft(draft.copy(contactName = value))
        }
        form.addView(contactInput, itemParams(topMargin = 20))
        // Phone is the last field, so its keyboard shows Done rather than Next.
        val phoneInput = createInput(
            R.string.auth_store_contact_phone_label,
            R.string.auth_store_contact_phone_hint,
            InputType.TYPE_CLASS_PHONE,
            draft.contactPhone,
            EditorInfo.IME_ACTION_DONE
        ) { value ->
            updateDraft(draft.copy(contactPhone = value))
        }.apply {
            inputView.setAutofillHints("phone")
        }
        form.addView(phoneInput, itemParams(topMargin = 20))

        feedbackView = createFeedbackView()
        form.addView(feedbackView, itemParams(topMargin = 10))

        // The input views are passed in so that a failed check can call focusInput on the field
        // that failed.
        val submitButton = createPrimaryButton {
            submitStore(nameInput, contactInput, phoneInput, referralInput)
        }
        form.addView(
            submitButton,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(PRIMARY_BUTTON_HEIGHT_DP)
            ).apply {
                topMargin = dp(12)
            }
        )

        // A ScrollView accepts a single direct child, so every row lives inside form.
        addView(
            form,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    private fun createBackAction(): TextView =
        createText(
            text = if (isResubmission) "‹ 返回审核页" else context.getString(R.string.auth_store_setup_back),
            sizeSp = 14f,
            colorRes = R.color.accent,
            bold = true
        ).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(2), 0, dp(10), 0)
            isClickable = true
            isFocusable = true
            background = context.resolveBorderlessSelectableBackground()
            setOnClickListener { onBack() }
        }

    /**
     * Builds one labelled field preloaded with the draft value and wires its text changes to
     * onChanged.
     */
    private fun createInput(
        labelRes: Int,
        hintRes: Int,
        inputType: Int,
        initialText: String,
        imeAction: Int,
        onChanged: (String) -> Unit
    ): AuthFlatInput =
        AuthFlatInput(
            context = context,
            label = context.getString(labelRes),
            hint = context.getString(hintRes),
            inputType = inputType
        ).apply {
                // setText runs before the watcher is attached, so loading the initial draft does
                // not echo back through onChanged or clear the feedback line.
                this.inputView.setText(initialText)
                // Places the cursor after the loaded text.
                this.inputView.setSelection(this.inputView.text.length)
                this.inputView.afterTextChanged(onChanged)
                setImeAction(imeAction)
            }

    /**
     * Every draft change, whether typed or from submitStore, goes through here so the stored
     * draft, the error line and the onDraftChanged listener stay in step.
     */
    private fun updateDraft(updated: AuthStoreSetupDraft) {
        draft = updated
        // Inputs may report changes before the feedback view has been created.
        if (::feedbackView.isInitialized && feedbackView.text.isNotEmpty()) {
            feedbackView.text = ""
        }
        onDraftChanged(updated)
    }

    private fun submitStore(
        nameInput: AuthFlatInput,
        contactInput: AuthFlatInput,
        phoneInput: AuthFlatInput,
        referralInput: AuthFlatInput
    ) {
        // For example, the referral code " V123 " becomes "v123". The other fields only lose
        // surrounding spaces; their case is left as typed.
        val normalized = AuthStoreSetupDraft(
            storeName = draft.storeName.trim(),
            contactName = draft.contactName.trim(),
            contactPhone = draft.contactPhone.trim(),
            referralCode = draft.referralCode.trim().lowercase(Locale.ROOT)
        )
        // An empty referral code is allowed; otherwise it must be v followed by 3 to 30 digits, so
        // "v12" fails and "v123" passes. Checks run referral, name, contact, then phone, and only
        // the first failure is shown.
        if (normalized.referralCode.isNotEmpty() && !normalized.referralCode.matches(Regex("v[0-9]{3,30}"))) {
            showError("推荐码格式不正确，请修改或清空后重试")
            referralInput.focusInput()
            return
        }
        if (normalized.storeName.isEmpty()) {
            showError(R.string.auth_store_name_required)
            nameInput.focusInput()
            return
        }
        if (normalized.contactName.isEmpty()) {
            showError(R.string.auth_store_contact_required)
            contactInput.focusInput()
            return
        }
        // PHONE_PATTERN needs exactly 11 digits starting with 1, so "12345678901" passes while
        // "+8612345678901" or a 10-digit value fails.
        if (!PHONE_PATTERN.matches(normalized.contactPhone)) {
            showError(R.string.auth_store_contact_phone_invalid)
            phoneInput.focusInput()
            return
        }

        // Stores the trimmed values and empties the error line before onComplete runs; the input
        // views still show the text as typed.
        updateDraft(normalized)
        // ::showError resolves to the String overload here, which lets the caller put a message in
        // the error line later.
        onComplete(normalized, ::showError)
    }

    /**
     * Starts empty with a minimum height, so a one-line message appears without moving the button
     * below.
     */
    private fun createFeedbackView(): TextView =
        createText(
            text = "",
            sizeSp = 13f,
            colorRes = R.color.action_stop
        ).apply {
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(FEEDBACK_MIN_HEIGHT_DP)
        }

    private fun showError(messageRes: Int) {
        feedbackView.text = context.getString(messageRes)
    }

    private fun showError(message: String) {
        feedbackView.text = message
    }

    private fun createPrimaryButton(onClick: () -> Unit): TextView =
        createText(
            text = context.getString(R.string.auth_store_setup_action),
            sizeSp = 16f,
            colorRes = R.color.card_background,
            bold = true
        ).apply {
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            // Reuses the button label as its accessibility description.
            contentDescription = text
            background = BusinessVisualStyle.createClickableSurface(
                context = context,
                fillColorRes = R.color.accent,
                cornerRadiusDp = PRIMARY_BUTTON_CORNER_RADIUS_DP
            )
            setOnClickListener { onClick() }
        }

    private fun createText(
        text: String,
        sizeSp: Float,
        colorRes: Int,
        bold: Boolean = false
    ): TextView =
        TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(context.getColor(colorRes))
            if (bold) {
                // Keeps the view's current typeface and adds the bold style.
                setTypeface(typeface, Typeface.BOLD)
            }
        }

    private fun itemParams(topMargin: Int): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            this.topMargin = dp(topMargin)
        }

    /**
     * Reports the full text after each edit, ignoring the before and during callbacks.
     */
    private fun EditText.afterTextChanged(onChanged: (String) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // A null Editable is reported as an empty string, so the draft fields never
                // receive null.
                onChanged(text?.toString() ?: "")
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
    }

    private companion object {
        const val HORIZONTAL_PADDING_DP = 24
        const val VERTICAL_PADDING_DP = 24
        const val FEEDBACK_MIN_HEIGHT_DP = 24
        const val PRIMARY_BUTTON_HEIGHT_DP = 52
        const val PRIMARY_BUTTON_CORNER_RADIUS_DP = 8
        /**
         * Anchored pattern: the whole value must be 1 followed by exactly ten digits.
         */
        val PHONE_PATTERN = Regex("^1\\d{10}$")
    }
}
