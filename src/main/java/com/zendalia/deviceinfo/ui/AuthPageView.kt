/*
 * Runs the sign-in flow as one view that switches between a login form, a registration form and a
 * store setup form. Every typed value, visibility toggle and requested-code phone lives in this
 * class's fields, so any screen can be torn down and rebuilt at any moment without losing input.
 * renderCurrentScreen is the only path that redraws: it rebuilds the header and the form for
 * currentScreen, and each form writes edits back through afterTextChanged. Submissions are checked
 * locally first, then passed to AuthActionHandler with a callback. requestInProgress blocks new
 * submissions until that callback arrives, while a per-second countdown fills the feedback line;
 * results leave through the constructor callbacks.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.auth.AuthActionHandler
import com.zendalia.deviceinfo.auth.AuthUiResult
import com.zendalia.deviceinfo.auth.VerificationPurpose
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.network.serverConnectionCountdownSeconds

/**
 * A true initialStoreSetup opens straight on store setup and counts as an already-registered
 * session. A non-null initialStoreDraft marks the setup as a resubmission and prefills it. A
 * non-blank initialMessage is shown as an error whenever the login screen renders.
 */
class AuthPageView(
    context: Context,
    initialStoreSetup: Boolean,
    initialAccountPhone: String?,
    private val initialMessage: String?,
    private val actions: AuthActionHandler,
    private val onAuthenticated: (SessionSnapshot) -> Unit,
    private val onStoreSetupExit: () -> Unit,
    onAgreementVisibilityChanged: (Boolean) -> Unit = {},
    private val onContactSupport: (String) -> Unit = {},
    initialStoreDraft: AuthStoreSetupDraft? = null,
    private val onStoreSetupVisibilityChanged: (Boolean) -> Unit = {},
) : FrameLayout(context) {
    // Starts at zero height; the inset observer sets it to the top inset so the header colour
    // extends behind the status area.
    private val topSafeArea = View(context).apply {
        setBackgroundColor(context.getColor(R.color.delivery_header_background))
    }
    private val headerHost = FrameLayout(context)
    // Focusable in touch mode so renderCurrentScreen can give it focus, pulling focus off any
    // input field of the previous form.
    private val contentHost = FrameLayout(context).apply {
        setBackgroundColor(context.getColor(R.color.card_background))
        isFocusableInTouchMode = true
    }
    private val bottomSafeArea = View(context).apply {
        setBackgroundColor(context.getColor(R.color.card_background))
    }
    // Decides which form renderCurrentScreen builds; back navigation walks STORE_SETUP to REGISTER
    // to LOGIN.
    private var currentScreen = if (initialStoreSetup) {
        AuthScreen.STORE_SETUP
    } else {
        AuthScreen.LOGIN
    }
    private var loginMethod = LoginMethod.PASSWORD
    // Prefilled from the account phone after conversion by toMainlandInputPhone; later replaced
    // after registration or a password reset.
    private var loginPhone = toMainlandInputPhone(initialAccountPhone)
    private var loginPassword = ""
    private var loginVerificationCode = ""
    private var registerPhone = ""
    private var registerVerificationCode = ""
    private var registerPassword = ""
    private var registerPasswordConfirmation = ""
    // Fixed at construction: true only when a draft was passed in, and forwarded unchanged to
    // every rebuilt store setup page.
    private val isStoreResubmission = initialStoreDraft != null
    private var storeSetupDraft = initialStoreDraft
        ?: AuthStoreSetupDraft(contactPhone = toMainlandInputPhone(initialAccountPhone))
    // True when the page opened on store setup or after a successful registration; while true,
    // going back from store setup calls onStoreSetupExit instead of reopening registration.
    private var registeredSessionActive = initialStoreSetup
    // Validated phone for which the last login code request succeeded, or null. Code login
    // requires it to equal the current validated phone, so editing the number after requesting a
    // code forces a new request.
    private var loginCodePhone: String? = null
    private var registerCodePhone: String? = null
    private var loginPasswordVisible = false
    private var registerPasswordVisible = false
    private var registerConfirmationVisible = false
    // Set by startServerConnectionCountdown and by the store submit, cleared when the matching
    // callback returns; every submit, code request and registration link checks it first.
    private var requestInProgress = false
    // Empty until a request starts, so a stray run of the task returns at once.
    private var serverConnectionCountdown: Iterator<Int> = emptyList<Int>().iterator()

    // Shows the remaining wait once per second while a request is running.
    private val serverConnectionCountdownTask = object : Runnable {
        // Each run consumes one value and re-posts only if more remain, so the last value stays on
        // screen. For a sequence 3, 2, 1: 3 shows on the synchronous first run, 2 after one
        // second, 1 after two, and nothing is posted afterwards.
        override fun run() {
            if (!requestInProgress || !serverConnectionCountdown.hasNext()) return
            val seconds = serverConnectionCountdown.next()
            showFeedback(context.getString(R.string.server_connection_countdown, seconds), false)
            if (serverConnectionCountdown.hasNext()) postDelayed(this, SERVER_CONNECTION_COUNTDOWN_INTERVAL_MS)
        }
    }
    // Handles consent and the agreement reader. Clearing only blanks the feedback line while it
    // still shows the consent message, so other errors survive. The isInitialized check covers
    // calls made before any form has assigned feedbackView.
    private val agreements = AuthAgreementCoordinator(
        page = this,
        showConsentError = { showFeedback(R.string.auth_agreement_required, isError = true) },
        clearConsentError = {
            if (::feedbackView.isInitialized &&
                feedbackView.text.toString() == context.getString(R.string.auth_agreement_required)
            ) showFeedback("", isError = false)
        },
        onVisibilityChanged = onAgreementVisibilityChanged,
    )
    // Reassigned every time the login or registration form is built. The store setup form never
    // assigns it and reports its errors through its own showError callback instead.
    private lateinit var feedbackView: TextView

    // Runs after all property initializers above, so agreements and the countdown task already
    // exist when the first render happens.
    init {
        setBackgroundColor(context.getColor(R.color.card_background))
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Both spacers start at zero height and are resized only by applySafeAreaInsets.
                addView(topSafeArea, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0))
                addView(
                    headerHost,
                    LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        dp(resolveCurrentHeaderMetrics().heightDp),
                    ),
                )
                // Weight 1 with zero height gives the form all height left after the header and
                // spacers.
                addView(
                    contentHost,
                    LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        0,
                        1f,
                    ),
                )
                addView(bottomSafeArea, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        // Inset observation is registered before the first render, so spacer heights update
        // independently of form rebuilds.
        applySafeAreaInsets()
        renderCurrentScreen()
    }

    // Matches showPreviousPage: true exactly when that call would close the reader, leave store
    // setup or move back a screen.
    fun hasPreviousPage(): Boolean = agreements.isReaderOpen ||
        currentScreen != AuthScreen.LOGIN

    // An open agreement reader is closed first and consumes the back step on its own.
    fun showPreviousPage() {
        if (agreements.closeReader()) return
        // Once an account exists, leaving store setup goes through the caller instead of back to a
        // registration form.
        if (currentScreen == AuthScreen.STORE_SETUP && registeredSessionActive) {
            onStoreSetupExit()
            return
        }
        // LOGIN returns from the whole method, so there is nothing to re-render.
        currentScreen = when (currentScreen) {
            AuthScreen.STORE_SETUP -> AuthScreen.REGISTER
            AuthScreen.REGISTER -> AuthScreen.LOGIN
            AuthScreen.LOGIN -> return
        }
        renderCurrentScreen()
    }

    // Ignored when already on login, which avoids rebuilding the form and resetting consent.
    fun showLoginPage() {
        if (currentScreen == AuthScreen.LOGIN) return
        currentScreen = AuthScreen.LOGIN
        renderCurrentScreen()
    }

    // Prefers the validated form of the phone and falls back to toMainlandInputPhone. The old
    // password, the code and loginCodePhone are cleared, so code login needs a fresh request.
    fun passwordResetCompleted(phone: String) {
        loginPhone = validatedPhoneOrNull(phone) ?: toMainlandInputPhone(phone)
        loginPassword = ""
        loginVerificationCode = ""
        loginCodePhone = null
        loginMethod = LoginMethod.PASSWORD
        currentScreen = AuthScreen.LOGIN
        renderCurrentScreen()
        // Shown after rendering because rendering creates a new feedbackView; this message
        // replaces any initialMessage the render just showed.
        showFeedback("密码已重置，请使用新密码登录", isError = false)
    }

    // The observer reports left, top, right and bottom insets: top and bottom become the spacer
    // heights, left and right become horizontal padding for the whole page, and the consent bar
    // receives its own bottom inset.
    private fun applySafeAreaInsets() {
        observeAuthSafeInsets(
            view = this,
            onDetailInsets = agreements::updateSafeInsets,
        ) { left, top, right, bottom ->
            updateAuthHeight(topSafeArea, top)
            updateAuthHeight(bottomSafeArea, bottom)
            setPadding(left, 0, right, 0)
        }
    }

    // Tells the host whether store setup is visible, then rebuilds the header and form from
    // scratch; all values come back from the fields.
    private fun renderCurrentScreen() {
        onStoreSetupVisibilityChanged(currentScreen == AuthScreen.STORE_SETUP)
        // Leaving registration drops any consent state, so returning to registration asks for
        // consent again.
        if (currentScreen != AuthScreen.REGISTER) agreements.reset()
        val headerMetrics = resolveCurrentHeaderMetrics()
        headerHost.removeAllViews()
        contentHost.removeAllViews()
        updateAuthHeight(headerHost, dp(headerMetrics.heightDp))
        headerHost.addView(
            AuthHeaderView(context, currentScreen, headerMetrics),
            FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        contentHost.addView(
            when (currentScreen) {
                AuthScreen.LOGIN -> createLoginPage()
                AuthScreen.REGISTER -> createRegisterPage()
                AuthScreen.STORE_SETUP -> createStoreSetupPage()
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        // Moves focus to the container and hides the keyboard, so a rebuilt form never opens with
        // the keyboard raised.
        contentHost.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(windowToken, 0)
        // Repeats on every login render, including login-method tab switches and returns from
        // registration.
        if (currentScreen == AuthScreen.LOGIN && !initialMessage.isNullOrBlank()) {
            showFeedback(initialMessage, isError = true)
        }
    }

    // Header size depends on the current screen height in dp and on which screen is shown.
    private fun resolveCurrentHeaderMetrics(): AuthHeaderMetrics = resolveAuthHeaderMetrics(
        screenHeightDp = resources.configuration.screenHeightDp,
        screen = currentScreen,
    )

    // Builds the login form in a scroll view: method tabs, phone, a password or code field,
    // feedback line, submit button and links.
    private fun createLoginPage(): View {
        val form = createAuthFormContainer(context)
        val scroll = createAuthPageScroll(context).apply { addView(form, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }

        form.addView(createLoginMethodSelector(), matchWidthWrapHeightParams())

        val phoneInput = AuthFlatInput(
            context = context,
            label = context.getString(R.string.auth_phone_label),
            hint = context.getString(R.string.auth_phone_hint),
            inputType = InputType.TYPE_CLASS_PHONE,
        ).apply {
            inputView.setText(loginPhone)
            inputView.setSelection(inputView.text.length)
            inputView.setAutofillHints(View.AUTOFILL_HINT_PHONE)
        }
        // Writes every edit back into loginPhone, which is how input survives rebuilds and how the
        // code request reads the current number.
        phoneInput.inputView.afterTextChanged { loginPhone = it }
        phoneInput.setImeAction(EditorInfo.IME_ACTION_NEXT)
        form.addView(phoneInput, authFormItemParams(context, topMarginDp = 25))

        // Only one credential field exists at a time; switching tabs rebuilds the form to swap it.
        val credentialInput = when (loginMethod) {
            LoginMethod.PASSWORD -> createLoginPasswordInput()
            LoginMethod.VERIFICATION_CODE -> createLoginCodeInput(phoneInput)
        }
        form.addView(credentialInput, authFormItemParams(context, topMarginDp = 20))
        // A new feedback view per build; earlier messages are gone after any re-render.
        feedbackView = createFeedbackView()
        form.addView(feedbackView, authFormItemParams(context, topMarginDp = 10))

        form.addView(
            createAuthPrimaryButton(context, context.getString(R.string.auth_login_action)) {
                submitLogin()
            },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(PRIMARY_BUTTON_HEIGHT_DP))
                .apply { topMargin = dp(12) },
        )
        form.addView(
            AuthInlineLinksRow(
                context = context,
                prefix = context.getString(R.string.auth_no_account),
                actions = listOf(
                    context.getString(R.string.auth_register_link) to {
                        // Blocked while a request is running, so the screen cannot change under an
                        // unanswered callback.
                        if (!requestInProgress) {
                            currentScreen = AuthScreen.REGISTER
                            renderCurrentScreen()
                        }
                    },
                    "联系客服" to { if (!requestInProgress) onContactSupport(loginPhone) },
                ),
            ),
            authFormItemParams(context, topMarginDp = 22),
        )
        return scroll
    }

    // The visibility flag lives in a field, so a rebuilt form keeps the choice. A tap flips the
    // field, the input's mode and the action label together.
    private fun createLoginPasswordInput(): AuthFlatInput = AuthFlatInput(
        context = context,
        label = context.getString(R.string.auth_password_label),
        hint = context.getString(R.string.auth_password_hint),
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
    ).apply {
        inputView.setText(loginPassword)
        inputView.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
        inputView.afterTextChanged { loginPassword = it }
        setImeAction(EditorInfo.IME_ACTION_DONE)
        setPasswordVisible(loginPasswordVisible)
        setAction(
            label = context.getString(
                if (loginPasswordVisible) R.string.auth_password_hide
                else R.string.auth_password_show,
            ),
        ) {
            loginPasswordVisible = !loginPasswordVisible
            setPasswordVisible(loginPasswordVisible)
            updateActionLabel(
                context.getString(
                    if (loginPasswordVisible) R.string.auth_password_hide
                    else R.string.auth_password_show,
                ),
            )
        }
    }

    // The resend binding reads the challenge store and the current loginPhone and updates the
    // action label through codeInput. The initial label is set below, from whether a code was
    // already requested for the same number.
    private fun createLoginCodeInput(phoneInput: AuthFlatInput): AuthFlatInput = AuthFlatInput(
        context = context,
        label = context.getString(R.string.auth_code_label),
        hint = context.getString(R.string.auth_code_hint),
        inputType = InputType.TYPE_CLASS_NUMBER,
    ).also { codeInput ->
        codeInput.bindVerificationResend(
            challengeStore = actions::verificationChallenges,
            phoneProvider = { loginPhone },
            onLabelChanged = codeInput::updateActionLabel,
        )
        codeInput.inputView.setText(loginVerificationCode)
        codeInput.inputView.afterTextChanged { loginVerificationCode = it }
        codeInput.setImeAction(EditorInfo.IME_ACTION_DONE)
        val validLoginPhone = validatedPhoneOrNull(loginPhone)
        // True only when the current number validates and equals the number that last received a
        // login code; a blank or changed number shows the request label.
        val alreadyRequested = validLoginPhone != null && validLoginPhone == loginCodePhone
        codeInput.setAction(
            label = context.getString(
                if (alreadyRequested) R.string.auth_code_resend else R.string.auth_code_get,
            ),
        ) {
            // The phone is validated at tap time, not at build time, so edits made after the form
            // was built count.
            val phone = validatedPhoneOrNull(loginPhone)
            if (phone == null) {
                showFeedback(R.string.auth_phone_invalid, isError = true)
                phoneInput.focusInput()
                return@setAction
            }
            // On success the phone is recorded as loginCodePhone, which submitLogin later
            // requires.
            requestVerificationCode(phone, VerificationPurpose.LOGIN) { debugCode ->
                loginCodePhone = phone
                codeInput.updateActionLabel(context.getString(R.string.auth_code_resend))
                showCodeRequestedFeedback(debugCode)
                codeInput.focusInput()
            }
        }
    }

    // Builds the registration form: phone, code, password, confirmation, consent, feedback, submit
    // and a link back to login.
    private fun createRegisterPage(): View {
        val form = createAuthFormContainer(context)
        val scroll = createAuthPageScroll(context).apply {
            // The scroll view and the submit button get fixed resource ids, so they can be looked
            // up by id.
            id = R.id.auth_registration_scroll
            addView(form, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        val phoneInput = AuthFlatInput(
            context = context,
            label = context.getString(R.string.auth_phone_label),
            hint = context.getString(R.string.auth_phone_hint),
            inputType = InputType.TYPE_CLASS_PHONE,
        ).apply {
            inputView.setText(registerPhone)
            inputView.setSelection(inputView.text.length)
            inputView.setAutofillHints(View.AUTOFILL_HINT_PHONE)
        }
        phoneInput.inputView.afterTextChanged { registerPhone = it }
        phoneInput.setImeAction(EditorInfo.IME_ACTION_NEXT)
        form.addView(phoneInput, authFormItemParams(context, topMarginDp = 13))

        val codeInput = AuthFlatInput(
            context = context,
            label = context.getString(R.string.auth_code_label),
            hint = context.getString(R.string.auth_code_hint),
            inputType = InputType.TYPE_CLASS_NUMBER,
        ).also { input ->
            input.bindVerificationResend(
                challengeStore = actions::verificationChallenges,
                phoneProvider = { registerPhone },
                onLabelChanged = input::updateActionLabel,
            )
            input.inputView.setText(registerVerificationCode)
            input.inputView.afterTextChanged { registerVerificationCode = it }
            input.setImeAction(EditorInfo.IME_ACTION_NEXT)
            val validRegisterPhone = validatedPhoneOrNull(registerPhone)
            // Same rule as on login, matched against registerCodePhone.
            val alreadyRequested = validRegisterPhone != null && validRegisterPhone == registerCodePhone
            input.setAction(
                label = context.getString(
                    if (alreadyRequested) R.string.auth_code_resend else R.string.auth_code_get,
                ),
            ) {
                // Consent is checked before the phone, so without consent no phone error is shown.
                if (!agreements.requireConsent()) return@setAction
                val phone = validatedPhoneOrNull(registerPhone)
                if (phone == null) {
                    showFeedback(R.string.auth_phone_invalid, isError = true)
                    phoneInput.focusInput()
                    return@setAction
                }
                // On success registerCodePhone is set to this phone, which submitRegistration
                // requires.
                requestVerificationCode(phone, VerificationPurpose.REGISTER) { debugCode ->
                    registerCodePhone = phone
                    input.updateActionLabel(context.getString(R.string.auth_code_resend))
                    showCodeRequestedFeedback(debugCode)
                    input.focusInput()
                }
            }
        }
        form.addView(codeInput, authFormItemParams(context, topMarginDp = 18))

        val passwordInput = AuthFlatInput(
            context = context,
            label = context.getString(R.string.auth_register_password_label),
            hint = context.getString(R.string.auth_register_password_hint),
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
        ).apply {
            inputView.setText(registerPassword)
            inputView.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
            inputView.afterTextChanged { registerPassword = it }
            setImeAction(EditorInfo.IME_ACTION_NEXT)
            setPasswordVisible(registerPasswordVisible)
            setAction(
                label = context.getString(
                    if (registerPasswordVisible) R.string.auth_password_hide
                    else R.string.auth_password_show,
                ),
            ) {
                registerPasswordVisible = !registerPasswordVisible
                setPasswordVisible(registerPasswordVisible)
                updateActionLabel(
                    context.getString(
                        if (registerPasswordVisible) R.string.auth_password_hide
                        else R.string.auth_password_show,
                    ),
                )
            }
        }.also {
            form.addView(it, authFormItemParams(context, topMarginDp = 18))
            // The lower fields are registered with the scroll view so the focused field is kept in
            // view.
            scroll.keepFocusedInputVisible(it)
        }

        val confirmationInput = AuthFlatInput(
            context = context,
            label = context.getString(R.string.auth_confirm_password_label),
            hint = context.getString(R.string.auth_confirm_password_hint),
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
        ).apply {
            inputView.setText(registerPasswordConfirmation)
            inputView.afterTextChanged { registerPasswordConfirmation = it }
            setImeAction(EditorInfo.IME_ACTION_DONE)
            setPasswordVisible(registerConfirmationVisible)
            setAction(
                label = context.getString(
                    if (registerConfirmationVisible) R.string.auth_password_hide
                    else R.string.auth_password_show,
                ),
            ) {
                registerConfirmationVisible = !registerConfirmationVisible
                setPasswordVisible(registerConfirmationVisible)
                updateActionLabel(
                    context.getString(
                        if (registerConfirmationVisible) R.string.auth_password_hide
                        else R.string.auth_password_show,
                    ),
                )
            }
        }.also {
            form.addView(it, authFormItemParams(context, topMarginDp = 18))
            scroll.keepFocusedInputVisible(it)
        }

        // The consent view comes from the coordinator and is recreated with each registration
        // form.
        form.addView(agreements.createConsentView(), authFormItemParams(context, topMarginDp = 14))
        feedbackView = createFeedbackView()
        form.addView(feedbackView, authFormItemParams(context, topMarginDp = 8))

        form.addView(
            createAuthPrimaryButton(context, context.getString(R.string.auth_register_action)) {
                submitRegistration()
            }.apply { id = R.id.auth_registration_submit },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(PRIMARY_BUTTON_HEIGHT_DP))
                .apply { topMargin = dp(10) },
        )
        form.addView(
            createAuthLinkRow(
                context = context,
                prefix = context.getString(R.string.auth_has_account),
                action = context.getString(R.string.auth_login_link),
                onClick = ::showLoginPage,
            ),
            authFormItemParams(context, topMarginDp = 18),
        )
        return scroll
    }

    // Store setup keeps its own draft; every edit is copied into storeSetupDraft so a rebuilt page
    // starts from the latest values.
    private fun createStoreSetupPage(): View = AuthStoreSetupPageView(
        context = context,
        initialDraft = storeSetupDraft,
        isResubmission = isStoreResubmission,
        onDraftChanged = { storeSetupDraft = it },
        onBack = ::showPreviousPage,
        onComplete = { draft, showError ->
            if (!requestInProgress) {
                requestInProgress = true
                // The submitted draft is stored before the call, so it persists if the page is
                // rebuilt while waiting.
                storeSetupDraft = draft
                actions.createInitialStoreWithReferral(
                    storeName = draft.storeName,
                    contactName = draft.contactName,
                    contactPhone = draft.contactPhone,
                    referralCode = draft.referralCode,
                ) { result ->
                    when (result) {
                        is AuthUiResult.Success -> onAuthenticated(result.value)
                        is AuthUiResult.Failure -> {
                            requestInProgress = false
                            showError(result.message)
                        }
                    }
                }
        }
        },
    )

    // A 1dp divider sits at the bottom under a row of equal-weight tabs, one per LoginMethod entry
    // in declaration order.
    private fun createLoginMethodSelector(): FrameLayout = FrameLayout(context).apply {
        addView(
            View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(1), Gravity.BOTTOM),
        )
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                LoginMethod.entries.forEach { method ->
                    addView(createLoginMethodTab(method), LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(LOGIN_METHOD_HEIGHT_DP)),
        )
    }

    // The selected tab uses bold primary text and a centred accent bar; the others use secondary
    // text.
    private fun createLoginMethodTab(method: LoginMethod): FrameLayout {
        val selected = method == loginMethod
        return FrameLayout(context).apply {
            isClickable = true
            isFocusable = true
            background = resolveSelectableBackground(context)
            // The content description is also used as the visible label text.
            contentDescription = context.getString(
                if (method == LoginMethod.PASSWORD) R.string.auth_password_login_tab
                else R.string.auth_code_login_tab,
            )
            addView(
                createAuthText(
                    context = context,
                    text = contentDescription.toString(),
                    sizeSp = 16f,
                    colorRes = if (selected) R.color.primary_text else R.color.secondary_text,
                    bold = selected,
                    gravity = Gravity.CENTER,
                ),
                FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
            )
            if (selected) {
                addView(
                    View(context).apply { setBackgroundColor(context.getColor(R.color.accent)) },
                    FrameLayout.LayoutParams(dp(LOGIN_METHOD_INDICATOR_WIDTH_DP), dp(2), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
                )
            }
            setOnClickListener {
                // Switching method rebuilds the whole screen; typed values survive because they
                // live in fields.
                if (loginMethod == method) return@setOnClickListener
                loginMethod = method
                renderCurrentScreen()
            }
        }
    }

    // Checks run in order and stop at the first failure: a valid phone, then either the password
    // length or a requested and valid code; only then does the network call start.
    private fun submitLogin() {
        if (requestInProgress) return
        val phone = validatedPhoneOrNull(loginPhone)
        if (phone == null) {
            showFeedback(R.string.auth_phone_invalid, isError = true)
            return
        }
        when (loginMethod) {
            // Length counts code points, not chars, and must be within 8 to 128 inclusive; seven
            // letters plus one emoji are 8 code points but 9 chars and pass.
            LoginMethod.PASSWORD -> if (loginPassword.codePointCount(0, loginPassword.length) !in 8..128) {
                showFeedback(R.string.auth_password_invalid, isError = true)
                return
            }
            LoginMethod.VERIFICATION_CODE -> {
                // Also fails when a code was requested for a different number than the one now
                // entered.
                if (loginCodePhone != phone) {
                    showFeedback(R.string.auth_code_not_requested, isError = true)
                    return
                }
                // The challenge store checks the code for this phone under LOGIN; when
                // verificationChallenges returns null, the code only has to match
                // VERIFICATION_CODE_PATTERN.
                val valid = actions.verificationChallenges()?.validCode(
                    phone,
                    "LOGIN",
                    loginVerificationCode,
                ) ?: VERIFICATION_CODE_PATTERN.matches(loginVerificationCode)
                if (!valid) {
                    showFeedback(R.string.auth_code_invalid, isError = true)
                    return
                }
            }
        }
        // Started before dispatch so requestInProgress is already set if the action answers
        // immediately.
        startServerConnectionCountdown()
        // Shared by both login methods; the countdown ends before the result is handled, so
        // requestInProgress is already false when onAuthenticated runs or an error shows.
        val onResult: (AuthUiResult<SessionSnapshot>) -> Unit = { result ->
            finishServerConnectionCountdown()
            when (result) {
                is AuthUiResult.Success -> onAuthenticated(result.value)
                is AuthUiResult.Failure -> showFeedback(result.message, isError = true)
            }
        }
        when (loginMethod) {
            LoginMethod.PASSWORD -> actions.loginPassword(phone, loginPassword, onResult)
            LoginMethod.VERIFICATION_CODE -> actions.loginCode(phone, loginVerificationCode, onResult)
        }
    }

    // Order: consent, valid phone, code requested for that phone, code valid, password length 8 to
    // 128 code points, confirmation identical; the first failure shows its message and returns.
    private fun submitRegistration() {
        if (requestInProgress || !agreements.requireConsent()) return
        val phone = validatedPhoneOrNull(registerPhone)
        if (phone == null) {
            showFeedback(R.string.auth_phone_invalid, isError = true)
            return
        }
        if (registerCodePhone != phone) {
            showFeedback(R.string.auth_code_not_requested, isError = true)
            return
        }
        // Same check as login under REGISTER, with the same pattern fallback when no challenge
        // store exists.
        val registerCodeValid = actions.verificationChallenges()?.validCode(
            phone,
            "REGISTER",
            registerVerificationCode,
        ) ?: VERIFICATION_CODE_PATTERN.matches(registerVerificationCode)
        if (!registerCodeValid) {
            showFeedback(R.string.auth_code_invalid, isError = true)
            return
        }
        if (registerPassword.codePointCount(0, registerPassword.length) !in 8..128) {
            showFeedback(R.string.auth_password_invalid, isError = true)
            return
        }
        if (registerPasswordConfirmation != registerPassword) {
            showFeedback(R.string.auth_confirm_password_invalid, isError = true)
            return
        }
        startServerConnectionCountdown()
        // On success the login fields are filled with the new phone and password and the method
        // reset to password, the store draft gets the phone as contact, and the page moves to
        // store setup with registeredSessionActive set.
        actions.register(phone, registerVerificationCode, registerPassword) { result ->
            finishServerConnectionCountdown()
            when (result) {
                is AuthUiResult.Success -> {
                    registeredSessionActive = true
                    loginPhone = phone
                    loginPassword = registerPassword
                    loginMethod = LoginMethod.PASSWORD
                    storeSetupDraft = storeSetupDraft.copy(contactPhone = phone)
                    currentScreen = AuthScreen.STORE_SETUP
                    renderCurrentScreen()
                }
                is AuthUiResult.Failure -> showFeedback(result.message, isError = true)
            }
        }
    }

    // Shared by both forms; onSuccess receives the value returned by the action, which may be
    // null.
    private fun requestVerificationCode(
        phone: String,
        purpose: VerificationPurpose,
        onSuccess: (String?) -> Unit,
    ) {
        // Consent is checked here too for REGISTER, so every registration code request is gated
        // regardless of the caller.
        if (requestInProgress || (purpose == VerificationPurpose.REGISTER && !agreements.requireConsent())) return
        // A missing challenge store counts as zero seconds remaining, so the request goes ahead;
        // any positive remainder blocks it with a wait message.
        if ((actions.verificationChallenges()?.remainingSeconds(phone) ?: 0) > 0) {
            showFeedback("请等待倒计时结束后重新获取验证码", isError = true)
            return
        }
        startServerConnectionCountdown()
        actions.requestVerificationCode(phone, purpose) { result ->
            finishServerConnectionCountdown()
            when (result) {
                is AuthUiResult.Success -> onSuccess(result.value)
                is AuthUiResult.Failure -> showFeedback(result.message, isError = true)
            }
        }
    }

    // Marks a request as running and starts a new countdown from serverConnectionCountdownSeconds.
    private fun startServerConnectionCountdown() {
        requestInProgress = true
        // Removing pending runs first keeps a single posted chain even if a previous countdown was
        // never finished.
        removeCallbacks(serverConnectionCountdownTask)
        serverConnectionCountdown = serverConnectionCountdownSeconds().iterator()
        // Called directly, so the first value appears at once instead of after one interval.
        serverConnectionCountdownTask.run()
    }

    // Clears the flag, drops pending runs and empties the iterator, so any later run returns
    // without touching the feedback line.
    private fun finishServerConnectionCountdown() {
        requestInProgress = false
        removeCallbacks(serverConnectionCountdownTask)
        serverConnectionCountdown = emptyList<Int>().iterator()
    }

    // Tells the host store setup is hidden, clears consent and stops the countdown, so no runs
    // stay posted after the view leaves the window.
    override fun onDetachedFromWindow() {
        onStoreSetupVisibilityChanged(false)
        agreements.reset()
        finishServerConnectionCountdown()
        super.onDetachedFromWindow()
    }

    // A null code gives the standard sent message; otherwise the returned code is shown in the
    // feedback line.
    private fun showCodeRequestedFeedback(debugCode: String?) {
        val message = if (debugCode == null) {
            context.getString(R.string.auth_code_sent_without_debug)
        } else {
            "开发测试验证码：$debugCode（未发送真实短信）"
        }
        showFeedback(message, isError = false)
    }

    // The minimum height keeps room for one line even while the message is empty, so the button
    // below does not shift.
    private fun createFeedbackView(): TextView = createAuthText(context, "", 13f, R.color.secondary_text, gravity = Gravity.CENTER_VERTICAL).apply {
        minHeight = dp(FEEDBACK_MIN_HEIGHT_DP)
    }

    private fun showFeedback(messageRes: Int, isError: Boolean) {
        showFeedback(context.getString(messageRes), isError)
    }

    // Writes to the most recently built feedback view; errors and plain notices differ only in
    // text colour.
    private fun showFeedback(message: String, isError: Boolean) {
        feedbackView.text = message
        feedbackView.setTextColor(
            context.getColor(if (isError) R.color.action_stop else R.color.delivery_customer_empty_value),
        )
    }

    // Sizes are in dp and are converted with dp() where used.
    private companion object {
        const val LOGIN_METHOD_HEIGHT_DP = 50
        const val LOGIN_METHOD_INDICATOR_WIDTH_DP = 74
        const val PRIMARY_BUTTON_HEIGHT_DP = 52
        const val FEEDBACK_MIN_HEIGHT_DP = 24
        /**
         * Delay between countdown values, and so the time each value stays on screen.
         */
        const val SERVER_CONNECTION_COUNTDOWN_INTERVAL_MS = 1000L
    }
}
