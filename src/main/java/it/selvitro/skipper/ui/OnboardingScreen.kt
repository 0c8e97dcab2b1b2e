/*
 * The operator's self-signup, drawn by LoginScreen over its form: five steps (boat types, country,
 * account, company, recap) over one OnboardingState, with the texts and rules of
 * OnboardingLogic.kt. Continue is enabled while isStepValid holds; back goes one step back, and
 * from the first step closes the wizard. The last step sends buildOnboardPayload through
 * onboardRequest: an approved account is signed in at once, otherwise the wizard ends on the
 * "in verifica" notice. Errors are shown above the button.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.AuthException
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperApiException
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.data.onboardRequest
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Iscrizione dell'operatore in cinque passi; [onFinished] la chiude e torna all'accesso. */
@Composable
fun OnboardingScreen(api: SkipperApi, store: SkipperAuthStore, onFinished: () -> Unit) {
    // The whole form is one immutable OnboardingState. Each edit goes through update and replaces
    // it with a copy, which triggers recomposition.
    val state = remember { mutableStateOf(OnboardingState()) }
    // A 1-based step number. The when below shows steps 1 to 4 directly and sends every other
    // value to the recap.
    var step by remember { mutableIntStateOf(1) }
    // While true, back() and next() both return early, so a request cannot be doubled and the
    // wizard cannot be left mid-request.
    var isSubmitting by remember { mutableStateOf(false) }
    // Cleared on every step move, so an error from submission does not follow the user to another
    // step.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // True once the backend took the signup without enabling the account yet.
    var inVerifica by remember { mutableStateOf(false) }
    // Both logo states are filled by loadLogoPreview when the picker returns a photo; they live
    // outside OnboardingState.
    val logoError = remember { mutableStateOf<String?>(null) }
    val logoPreview = remember { mutableStateOf<ImageBitmap?>(null) }
    val scope = rememberCoroutineScope()
    val openUrl = rememberOpenUrl()
    // The picker callback starts loadLogoPreview in the screen scope and also hands it the form
    // state holder.
    val picker = rememberPhotoPicker { photo -> scope.launch { loadLogoPreview(photo, logoError, logoPreview, state) } }
    StatusBarIcons(dark = true)

    // The change is applied to state.value as read at call time, so consecutive edits build on
    // each other instead of on a stale snapshot.
    fun update(change: (OnboardingState) -> OnboardingState) {
        state.value = change(state.value)
    }

    // back() is ignored during submission. Example: on step 3 it goes to step 2, and on step 1 it
    // calls onFinished. Once inVerifica is set, it always calls onFinished instead of going back a
    // step.
    fun back() {
        if (isSubmitting) return
        errorMessage = null
        if (step > 1 && !inVerifica) step-- else onFinished()
    }

    // Validation and the payload both use the snapshot s. A submission therefore sends exactly the
    // values that passed isStepValid, even if fields change while the request runs.
    fun next() {
        val s = state.value
        if (!isStepValid(step, s) || isSubmitting) return
        errorMessage = null
        // Any step before ONBOARDING_STEPS only advances. Only the last step reaches the
        // submission below.
        if (step < ONBOARDING_STEPS) {
            step++
            return
        }
        // Set before the coroutine starts, so a second tap is rejected at the guard above straight
        // away.
        isSubmitting = true
        scope.launch {
            try {
                // The request runs on the IO dispatcher, and its result is handled back in the
                // composition scope.
                val response = withContext(Dispatchers.IO) { api.onboardRequest(buildOnboardPayload(s)) }
                // Approved: signing in moves the app past the login, and this overlay with it.
                if (response.approved) store.login(s.email.trim(), s.password) else inVerifica = true
            } catch (e: SkipperApiException) {
                // API and auth failures put their message above the button and leave the user on
                // the recap step to try again.
                errorMessage = e.message
            } catch (e: AuthException) {
                errorMessage = e.message
            } finally {
                // Runs on every outcome, so the button is enabled again after an error. After a
                // "not approved" answer it reappears as "Torna all'accesso".
                isSubmitting = false
            }
        }
    }

    // System back goes through the same back(), with the same submission guard and the same step
    // rules.
    BackHandler { back() }

    // The login form stays composed underneath: a pointer handler here keeps taps from reaching it.
    Box(Modifier.fillMaxSize().background(BkColor.screen).pointerInput(Unit) {}) {
        // The status-bar inset keeps the app bar below the bar. imePadding lifts the scrolling
        // area and the button above the keyboard.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
            // Once the signup is sent, the title no longer depends on the step, and the app bar's
            // back simply closes the wizard.
            BkAppBar(
                title = if (inVerifica) "Iscrizione inviata" else onboardingCaption(step),
                onBack = { back() },
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
            // weight(1f) lets the form scroll while the button box below stays pinned at the
            // bottom.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (inVerifica) {
                    OnboardingSent(openUrl)
                    // Leaving the column early hides the step content and any errorMessage behind
                    // the verification notice.
                    return@Column
                }
                val (title, subtitle) = onboardingTitle(step)
                Text(title, style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold))
                Text(subtitle, style = TextStyle(color = BkColor.muted, fontSize = 14.5.sp))
                // Read again here because the column re-renders on each edit.
                val s = state.value
                when (step) {
                    1 -> ONBOARDING_BOAT_TYPES.forEach { type ->
                        OptionRow(type.label, selected = type.id in s.boatTypes) {
                            // Toggles membership. If "sail" is already in boatTypes it is removed,
                            // otherwise it is added, so a type is never stored twice.
                            update { it.copy(boatTypes = if (type.id in it.boatTypes) it.boatTypes - type.id else it.boatTypes + type.id) }
                        }
                    }
                    2 -> CountryStep(s.country) { code -> update { it.copy(country = code) } }
                    3 -> {
                        OnboardingTextField("Nome", s.firstName) { v -> update { it.copy(firstName = v) } }
                        OnboardingTextField("Cognome", s.lastName) { v -> update { it.copy(lastName = v) } }
                        OnboardingTextField("Email", s.email, KeyboardType.Email) { v -> update { it.copy(email = v) } }
                        OnboardingTextField("Telefono", s.phone, KeyboardType.Phone) { v -> update { it.copy(phone = v) } }
                        // The Password keyboard type also turns on masking in OnboardingTextField.
                        OnboardingTextField("Password (min. $ONBOARDING_PASSWORD_MIN caratteri)", s.password, KeyboardType.Password) { v ->
                            update { it.copy(password = v) }
                        }
                    }
                    4 -> {
                        OnboardingTextField("Ragione sociale", s.businessName) { v -> update { it.copy(businessName = v) } }
                        OnboardingTextField("Partita IVA", s.vatNumber) { v -> update { it.copy(vatNumber = v) } }
                        OnboardingTextField("Indirizzo", s.street) { v -> update { it.copy(street = v) } }
                        // Weights 1:2:1 give the city twice the width of the postcode and the
                        // province.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            OnboardingTextField("CAP", s.zip, KeyboardType.Number, Modifier.weight(1f)) { v -> update { it.copy(zip = v) } }
                            OnboardingTextField("Città", s.city, modifier = Modifier.weight(2f)) { v -> update { it.copy(city = v) } }
                            OnboardingTextField("Prov.", s.province, modifier = Modifier.weight(1f)) { v -> update { it.copy(province = v) } }
                        }
                        BkLabel("Logo (facoltativo)")
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            logoPreview.value?.let {
                                Image(it, contentDescription = "Logo", contentScale = ContentScale.Crop, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(BkRadius.field)))
                            }
                            // Both buttons feed the same picker callback, so gallery and camera
                            // photos reach loadLogoPreview the same way.
                            BkGhostButton("Galleria", onClick = picker.launchPicker, modifier = Modifier.weight(1f))
                            BkGhostButton("Fotocamera", onClick = picker.launchCamera, modifier = Modifier.weight(1f))
                        }
                        // A logo error is shown only under the logo buttons; it does not block
                        // Continue.
                        logoError.value?.let { ErrorLine(it) }
                        OnboardingTextField("Codice invito (facoltativo)", s.inviteCode) { v -> update { it.copy(inviteCode = v) } }
                    }
                    else -> RecapStep(s, openUrl) { accepted -> update { it.copy(termsAccepted = accepted) } }
                }
                // The submission error appears at the end of the scrolling content, just above the
                // button.
                errorMessage?.let { ErrorLine(it) }
            }
            Box(Modifier.padding(20.dp)) {
                if (inVerifica) {
                    // The only action left after the notice; it closes the wizard directly.
                    BkPrimaryButton(text = "Torna all'accesso", onClick = onFinished)
                } else {
                    // Recomputed on every recomposition, so the button enables as soon as the last
                    // required field is valid. next() still rechecks it.
                    val valid = isStepValid(step, state.value)
                    BkPrimaryButton(
                        text = onboardingPrimaryLabel(step, isSubmitting),
                        onClick = { next() },
                        loading = isSubmitting,
                        enabled = valid,
                        modifier = Modifier.alpha(if (valid) 1f else 0.6f),
                    )
                }
            }
        }
    }
}

/**
 * Lists the main countries first. The further countries stay behind a link until they are needed.
 */
@Composable
private fun CountryStep(selected: String?, onSelect: (String) -> Unit) {
    // The "altri" list starts open when the chosen country is in it.
    var showMore by remember { mutableStateOf(ONBOARDING_COUNTRIES_MORE.any { it.code == selected }) }
    ONBOARDING_COUNTRIES_MAIN.forEach { c ->
        OptionRow("${flagEmoji(c.code)}  ${c.name}", selected = c.code == selected) { onSelect(c.code) }
    }
    // Once opened, the longer list stays open; nothing here collapses it again.
    if (showMore) {
        ONBOARDING_COUNTRIES_MORE.forEach { c ->
            OptionRow("${flagEmoji(c.code)}  ${c.name}", selected = c.code == selected) { onSelect(c.code) }
        }
    } else {
        Text(
            "Altri paesi del Mediterraneo",
            modifier = Modifier.bkNoRippleClickable { showMore = true }.padding(vertical = 6.dp),
            style = TextStyle(color = BkColor.azure, fontSize = 14.sp, fontWeight = FontWeight.Bold),
        )
    }
}

@Composable
private fun RecapStep(s: OnboardingState, openUrl: (String) -> Unit, onTerms: (Boolean) -> Unit) {
    BkCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each line trims the raw fields, so stray spaces typed into the form do not show in
            // the recap.
            RecapLine("Flotta e paese", fleetAndCountryLine(s))
            RecapLine("Account", "${s.firstName.trim()} ${s.lastName.trim()} · ${s.email.trim()} · ${s.phone.trim()}")
            // The first entry always holds the literal " · P.IVA ", so it is never empty. The
            // filter therefore only drops an empty address line, which also avoids a trailing
            // newline.
            RecapLine("Azienda", listOf("${s.businessName.trim()} · P.IVA ${s.vatNumber.trim()}", companyAddressLine(s)).filter { it.isNotEmpty() }.joinToString("\n"))
            // The invite code line is omitted when the optional code is blank.
            if (s.inviteCode.isNotBlank()) RecapLine("Codice invito", s.inviteCode.trim())
        }
    }
    // The whole row toggles, so the text is as good a target as the box.
    Row(
        Modifier.fillMaxWidth().toggleable(s.termsAccepted, role = Role.Checkbox, onValueChange = onTerms),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange makes the box display-only, so a tap on it falls through to the
        // row's toggle instead of firing twice.
        Checkbox(
            checked = s.termsAccepted,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(checkedColor = BkColor.azure),
        )
        Text("Accetto i termini del servizio e l'informativa privacy", style = TextStyle(color = BkColor.ink, fontSize = 14.sp))
    }
    // The documents open through openUrl without changing the acceptance.
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), modifier = Modifier.padding(start = 12.dp)) {
        LinkText("Termini") { openUrl(ONBOARDING_TERMS_URL) }
        LinkText("Privacy") { openUrl(ONBOARDING_PRIVACY_URL) }
    }
}

/** Esito "in verifica": l'iscrizione è arrivata, l'account va ancora abilitato. */
@Composable
private fun OnboardingSent(openUrl: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Icon(Icons.Outlined.HourglassEmpty, contentDescription = null, modifier = Modifier.size(44.dp), tint = BkColor.azure)
        Text("Account in verifica", style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold))
        Text(
            "Abbiamo ricevuto la tua iscrizione: verifichiamo i dati e ti scriviamo via email appena " +
                "l'account è attivo. Poi accedi con l'email e la password che hai scelto.",
            style = TextStyle(color = BkColor.muted, fontSize = 15.sp, textAlign = TextAlign.Center),
        )
        // Uses a mailto: link so openUrl can hand the address to a mail app.
        LinkText("Scrivi a $ONBOARDING_SUPPORT_EMAIL") { openUrl("mailto:$ONBOARDING_SUPPORT_EMAIL") }
        LinkText("Scrivici su WhatsApp") { openUrl(ONBOARDING_WHATSAPP_URL) }
    }
}

/**
 * The whole card is the click target, without a ripple; the selected state is shown by BkCard and
 * the trailing check icon.
 */
@Composable
private fun OptionRow(text: String, selected: Boolean, onClick: () -> Unit) {
    BkCard(Modifier.fillMaxWidth().bkNoRippleClickable(onClick), selected = selected) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text, modifier = Modifier.weight(1f), style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            if (selected) Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = BkColor.azure)
        }
    }
}

@Composable
private fun RecapLine(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        BkLabel(label)
        Text(value, style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold))
    }
}

@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.bkNoRippleClickable(onClick),
        style = TextStyle(color = BkColor.azure, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
    )
}

/** Riga d'errore sopra il bottone; la usa anche ProfileEditScreen. */
@Composable
internal fun ErrorLine(text: String) {
    // Shared red, semi-bold style for form errors.
    Text(text, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
}

/** Campo a una riga nel riquadro di [BkField]; la password è mascherata. */
@Composable
private fun OnboardingTextField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
) {
    val textStyle = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
    BkField(label, modifier) {
        // Every field is single-line with autocorrect off. Only a Password keyboard type switches
        // on masking, and the password field is the only one given that type.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = textStyle,
            cursorBrush = SolidColor(BkColor.azure),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, autoCorrectEnabled = false),
            visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
