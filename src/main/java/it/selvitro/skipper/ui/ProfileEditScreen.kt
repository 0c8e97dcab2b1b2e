/*
 * The operator's profile and access, opened from Settings. The profile card loads the current
 * values once, lets them be edited and saves them through profileEditSave; the current password
 * is asked only while the contact e-mail differs from the loaded one. The password card changes
 * the password through changePasswordSubmit, once the confirmation matches the new password.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

/** Profilo dell'attività e cambio password. */
@Composable
internal fun ProfileEditScreen(api: SkipperApi, onBack: () -> Unit) {
    StatusBarIcons(dark = false)
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The e-mail as last loaded or saved: a different one asks for the current password.
    var savedEmail by remember { mutableStateOf("") }
    var businessName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    var vatNumber by remember { mutableStateOf("") }
    var companyCity by remember { mutableStateOf("") }
    var iban by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    val profileError = remember { mutableStateOf<String?>(null) }
    val profileSaving = remember { mutableStateOf(false) }
    // The password form's states go to changePasswordSubmit as they are.
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val passwordSaving = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val scope = rememberCoroutineScope()
    val changedEmail = email.trim() != savedEmail

    LaunchedEffect(Unit) {
        try {
            val p = api.profile()
            businessName = p.business_name; phone = p.phone; email = p.contact_email; bio = p.bio
            vatNumber = p.vat_number; companyCity = p.company_city; iban = p.iban
            savedEmail = p.contact_email
        } catch (e: Exception) {
            loadError = e.message ?: "Errore di caricamento."
        } finally {
            isLoading = false
        }
    }

    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = top)) {
            BkAppBar(title = "Profilo e password", onBack = onBack, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(color = BkColor.line, thickness = 1.dp)
            when {
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
                loadError != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(Icons.Filled.Person, "Impossibile caricare il profilo", message = loadError)
                }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 18.dp)
                        .padding(top = 14.dp, bottom = 24.dp + bottom),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    BkCard(Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            BkLabel("Profilo")
                            BkField("Nome dell'attività") { ProfileTextField(businessName, { businessName = it }, "Es. Vela Blu Charter", "profile-business-name") }
                            BkField("Telefono") { ProfileTextField(phone, { phone = it }, "+39 …", "profile-phone", KeyboardType.Phone) }
                            BkField("Email di contatto") { ProfileTextField(email, { email = it }, "nome@esempio.it", "profile-email", KeyboardType.Email) }
                            BkField("Presentazione") { ProfileTextField(bio, { bio = it }, "Chi sei e cosa offri", "profile-bio", singleLine = false) }
                            BkField("Partita IVA") { ProfileTextField(vatNumber, { vatNumber = it }, "IT…", "profile-vat") }
                            BkField("Città") { ProfileTextField(companyCity, { companyCity = it }, "Es. Amalfi", "profile-city") }
                            BkField("IBAN") { ProfileTextField(iban, { iban = it }, "Per ricevere i pagamenti", "profile-iban") }
                            if (changedEmail) {
                                BkField("Password attuale (per cambiare l'email)") {
                                    ProfileTextField(currentPassword, { currentPassword = it }, "Password", "profile-current-password", password = true)
                                }
                            }
                            profileError.value?.let { ErrorLine(it) }
                            BkPrimaryButton(
                                text = "Salva profilo",
                                onClick = {
                                    if (profileSaving.value) return@BkPrimaryButton
                                    profileSaving.value = true
                                    profileError.value = null
                                    scope.launch {
                                        profileEditSave(
                                            api, businessName, phone, email, bio, vatNumber, companyCity, iban,
                                            currentPassword, changedEmail, profileError, profileSaving,
                                        ) {
                                            savedEmail = email.trim()
                                            currentPassword = ""
                                            toast.value = BkToastData("Profilo salvato.", BkChipTone.Ok)
                                        }
                                    }
                                },
                                modifier = Modifier.testTag("profile-save"),
                                loading = profileSaving.value,
                                enabled = !profileSaving.value,
                            )
                        }
                    }
                    BkCard(Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            BkLabel("Cambia password")
                            BkField("Password attuale") { ProfileTextField(current.value, { current.value = it }, "Password", "password-current", password = true) }
                            BkField("Nuova password") { ProfileTextField(next.value, { next.value = it }, "Almeno 8 caratteri", "password-new", password = true) }
                            BkField("Ripeti la nuova password") { ProfileTextField(confirm.value, { confirm.value = it }, "Conferma", "password-confirm", password = true) }
                            passwordError.value?.let { ErrorLine(it) }
                            BkPrimaryButton(
                                text = "Cambia password",
                                onClick = {
                                    if (passwordSaving.value) return@BkPrimaryButton
                                    // changePasswordSubmit never reads the confirmation: it is checked here.
                                    if (confirm.value != next.value) {
                                        passwordError.value = "Le due password nuove non coincidono."
                                        return@BkPrimaryButton
                                    }
                                    passwordSaving.value = true
                                    passwordError.value = null
                                    scope.launch { changePasswordSubmit(api, current, next, toast, confirm, passwordError, passwordSaving) }
                                },
                                modifier = Modifier.testTag("password-submit"),
                                loading = passwordSaving.value,
                                enabled = current.value.isNotEmpty() && next.value.isNotEmpty() && !passwordSaving.value,
                            )
                        }
                    }
                }
            }
        }
        BkToast(data = toast.value, onDismiss = { toast.value = null }, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = bottom + 18.dp))
    }
}

/** Campo senza bordo (lo disegna BkField); [password] nasconde il testo. */
@Composable
private fun ProfileTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    password: Boolean = false,
) {
    val textStyle = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        singleLine = singleLine,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(BkColor.azure),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(placeholder, style = textStyle.copy(color = BkColor.faint))
                inner()
            }
        },
    )
}
