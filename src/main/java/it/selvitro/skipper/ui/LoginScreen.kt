/*
 * Renders the login form, with email and password fields, an error line, a submit button, a
 * password-reset link and a signup entry, and runs the sign-in through the auth store. Field edits
 * update local state, and from that state canSubmit is worked out again on every recomposition; it
 * decides whether submit() may run and how the button looks. submit() starts a coroutine that
 * calls auth.login and then either stores an error message or just clears the loading flag.
 * Setting showOnboarding draws OnboardingScreen over the form, which stays composed underneath,
 * and onFinished hides it again.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.BkType
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.AuthException
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore

import kotlinx.coroutines.launch

// Email + password login, with an entry point to operator self-signup.
@Composable
fun LoginScreen(auth: SkipperAuthStore, api: SkipperApi, modifier: Modifier = Modifier) {
    // Each piece of form state uses remember, so it survives recomposition; typed text is kept
    // while the onboarding overlay is shown and after it closes.
    var email by remember { mutableStateOf("") }
    // Operator self-signup screen; opened from the signup button.
    var showOnboarding by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    // While true, canSubmit is false, so a second tap or IME Go cannot start a parallel login.
    var isLoading by remember { mutableStateOf(false) }
    // Null means no error line is drawn; a non-null value is shown in red above the button.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Status-bar icons are pinned to light on this screen.
    StatusBarIcons(dark = false)

    // Coroutines started here are cancelled when LoginScreen leaves the composition, which also
    // cancels a login still in flight.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Remembered so the same requester stays attached to the password field; the email field's
    // Next action uses it to move focus there.
    val passwordFocus = remember { FocusRequester() }
    // Returns a function that the reset link calls with the reset URL.
    val openUrl = rememberOpenUrl()
    // Only the email is trimmed; the password is checked as typed. For example, an email of "   "
    // trims to "" and gives false, while a password of " " passes.
    val canSubmit = email.trim().isNotEmpty() && password.isNotEmpty() && !isLoading

    fun submit() {
        // This guard is needed because the password field's Go action calls submit() directly and
        // skips the button's enabled flag.
        if (!canSubmit) return
        // Focus is cleared so neither field stays in edit mode during the request.
        focusManager.clearFocus()
        // Any earlier error is cleared first, so an old message is never shown next to a new
        // attempt.
        errorMessage = null
        isLoading = true
        scope.launch {
            try {
                // The email is trimmed again, so the value sent matches the one canSubmit checked.
                auth.login(email.trim(), password)
            } catch (e: Exception) {
                // Only an AuthException with a non-null message is shown as it is; any other
                // exception, or a null message, gets the fixed fallback text.
                errorMessage = (e as? AuthException)?.message ?: "Accesso non riuscito. Riprova."
            } finally {
                // Runs on success and on failure alike, so the button always comes back to its
                // normal state.
                isLoading = false
            }
        }
    }

    // The outer Box stacks its children, so the onboarding overlay, declared last, is drawn on top
    // of the form column.
    Box(modifier = modifier.fillMaxSize().background(BkColor.screen)) {
        // Modifier order matters here: status-bar padding, then IME padding so the content ends
        // above the keyboard, then scrolling so the lower fields can still be reached when the
        // keyboard leaves little room.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(30.dp),
        ) {
            // Logo + wordmark.
            Column(
                modifier = Modifier.padding(top = 72.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SkipperMarkIcon(size = 64.dp)
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "Harborline",
                        style = TextStyle(
                            color = BkColor.ink,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-0.3).sp,
                        ),
                    )
                    Text(
                        "SKIPPER",
                        style = TextStyle(
                            color = SkipperColor.teal,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 4.sp,
                        ),
                    )
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The email field's Next action sends focus to the password field.
                BkField("Email") {
                    LoginTextField(
                        value = email,
                        onValueChange = { email = it },
                        placeholder = "nome@esempio.it",
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                        keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
                        tag = "login-email-field",
                    )
                }
                // Go on the password field submits the form.
                BkField("Password") {
                    LoginTextField(
                        value = password,
                        onValueChange = { password = it },
                        placeholder = "••••••••",
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Go,
                        keyboardActions = KeyboardActions(onGo = { submit() }),
                        tag = "login-password-field",
                        focusRequester = passwordFocus,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }

                errorMessage?.let {
                    Text(
                        it,
                        style = TextStyle(
                            color = BkColor.danger,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }

                // Besides enabled, alpha fades the button to 60% whenever canSubmit is false,
                // including while a request is running.
                BkPrimaryButton(
                    text = "Accedi",
                    loading = isLoading,
                    enabled = canSubmit,
                    onClick = { submit() },
                    modifier = Modifier.padding(top = 6.dp).alpha(if (canSubmit) 1f else 0.6f).testTag("login-submit-button"),
                )

                // Password forgotten — opens the reset page in the browser.
                Text(
                    "Password dimenticata?",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(BkRadius.field))
                        .clickable { openUrl(LOGIN_FORGOT_PASSWORD_URL) }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("login-forgot-password"),
                    style = TextStyle(
                        color = BkColor.azure,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )

                // Self-signup entry point for operators — opens the onboarding
                // wizard.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both line boxes have weight 1f, so they share the leftover width equally and
                    // the label sits centred between them.
                    Box(modifier = Modifier.weight(1f).height(1.dp).background(BkColor.line))
                    Text(
                        "SEI NUOVO?",
                        style = BkType.labelStyle(10.sp).copy(color = BkColor.muted),
                    )
                    Box(modifier = Modifier.weight(1f).height(1.dp).background(BkColor.line))
                }
                // clip comes before clickable, so the press ripple follows the rounded shape.
                // padding comes after clickable, so the 14 dp vertical space is part of the touch
                // area.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(BkRadius.field))
                        .border(1.2.dp, BkColor.azure, RoundedCornerShape(BkRadius.field))
                        .clickable { showOnboarding = true }
                        .padding(vertical = 14.dp)
                        .testTag("login-signup-button"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Iscriviti come operatore nautico",
                        style = TextStyle(
                            color = BkColor.azure,
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
            }
        }

        // Onboarding wizard drawn full screen over the login.
        if (showOnboarding) {
            // The wizard gets the same api and auth store as the form. Its onFinished only hides
            // it, and whatever it does with the store is handled inside it.
            OnboardingScreen(
                api = api,
                store = auth,
                onFinished = { showOnboarding = false },
            )
        }
    }
}

/**
 * Single-line text field with no corrections, shared by both inputs. It differs per use only in
 * keyboard type, IME action, test tag, an optional focus requester and an optional visual
 * transformation.
 */
@Composable
private fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    keyboardActions: KeyboardActions,
    tag: String,
    focusRequester: FocusRequester? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // The same style serves the typed text and the placeholder; only the placeholder's colour is
    // changed.
    val textStyle = TextStyle(
        color = BkColor.ink,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // A transformation such as the password mask changes only how the text is drawn; the value
    // passed to onValueChange stays the plain text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = textStyle,
        cursorBrush = SolidColor(BkColor.azure),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
            autoCorrectEnabled = false,
        ),
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        modifier = Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .testTag(tag),
        decorationBox = { inner ->
            Box {
                // The placeholder shows only while the value is empty and disappears with the
                // first character typed.
                if (value.isEmpty()) {
                    Text(placeholder, style = textStyle.copy(color = BkColor.faint))
                }
                // inner() draws the editable text and cursor; without it the field would show
                // nothing to edit.
                inner()
            }
        },
    )
}

/**
 * Declared internal, so the reset URL can be read anywhere in the module and not only in this
 * file.
 */
internal const val LOGIN_FORGOT_PASSWORD_URL = "https://harborline.example/it/forgot-password"
