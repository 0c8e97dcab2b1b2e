/*
 * Shows and edits the skipper's settings: an operating base port and a diesel price per litre,
 * plus entry cards for counterparts, clients, the profile and direct bookings. On first composition it loads
 * the settings from SkipperApi, copies them into editable text state and then loads suggested
 * ports. The Save button turns that text back into a SettingsPatchBody, sends it, reloads the
 * settings and reports the result through a toast. SettingsTextField draws both inputs, and
 * parseDecimalInput and decimalInputText convert the price between the text field and a Double so
 * that a loaded value can be saved again unchanged.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Anchor
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkIconTile
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.FuelPort
import it.selvitro.skipper.data.SettingsPatchBody
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperSettings
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

// ─── Settings · base operativa + prezzo gasolio ─────────────────
@Composable
internal fun SettingsScreen(
    api: SkipperApi,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onOpenCounterparts: () -> Unit = {},
    onOpenClients: () -> Unit = {},
) {
    StatusBarIcons(dark = false)
    // Stays null until the first load succeeds, and the screen uses that null to pick between the
    // error state and the form; after a save it holds the freshly reloaded settings.
    var settings by remember { mutableStateOf<SkipperSettings?>(null) }
    var ports by remember { mutableStateOf<List<FuelPort>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The port and price are edited as separate text state, seeded once from the loaded settings;
    // Save reads only these two strings, never the fields of settings.
    var portText by remember { mutableStateOf("") }
    var priceText by remember { mutableStateOf("") }
    // Guards against a second save while one is running, and drives the button's loading, enabled
    // and alpha state.
    var isSaving by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // The profile and password editor opens over the settings.
    var showProfile by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once when the screen enters composition and is not restarted by
    // recomposition; leaving the screen cancels it.
    LaunchedEffect(Unit) {
        try {
            val loaded = api.settings()
            settings = loaded
            // A missing home port becomes an empty string, so the picker shows its placeholder and
            // the text field shows its hint.
            portText = loaded.homePort.orEmpty()
            // For example, 1.85 becomes "1,85" and 2.0 becomes "2", both text that
            // parseDecimalInput reads back to the same number.
            priceText = decimalInputText(loaded.fuelPricePerLiter)
            // Suggested ports are fetched only after the settings load succeeds, and their failure
            // is swallowed: the list stays empty and the picker shows its empty message, while the
            // form still appears.
            ports = runCatching { api.fuelPorts().ports }.getOrDefault(emptyList())
            loadError = null
        } catch (e: Exception) {
            // Any failure of the settings call leaves settings null, so the error state is shown
            // with this message.
            loadError = e.message ?: "Errore di caricamento."
        } finally {
            // Runs on both success and failure, so the spinner always gives way to either the form
            // or the error state.
            isLoading = false
        }
    }

    // Status and navigation bar insets are read here and applied by hand: the top one above the
    // app bar, the bottom one below the form and under the toast.
    val topPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = topPad)) {
            BkAppBar(title = "Impostazioni", onBack = onBack, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(color = BkColor.line, thickness = 1.dp)

            // The order of the branches matters: loading wins first, then a null settings means
            // the load failed, and only otherwise is the form shown.
            when {
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
                settings == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(Icons.Filled.Anchor, "Impossibile caricare le impostazioni", message = loadError)
                }
                else -> {
                    // The non-null assertion holds because the branch above already handled null;
                    // s is used only for the resolved-port line.
                    val s = settings!!
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 18.dp)
                            .padding(top = 14.dp, bottom = 24.dp + bottomInset),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Prenotazioni dirette — in cima a Impostazioni.
                        DirectBookingSection(api = api, onToast = { toast = it })
                        // Controparti
                        BkCard(Modifier.fillMaxWidth().bkNoRippleClickable(onOpenCounterparts).testTag("settings-counterparts")) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                BkIconTile(Icons.Filled.BusinessCenter, color = BkColor.azure)
                                Column(Modifier.weight(1f)) {
                                    Text("Controparti", color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    Text("Armatori e clienti che gestisci per conto di altri.", color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                                }
                                Icon(Icons.Filled.ChevronRight, null, tint = BkColor.faint, modifier = Modifier.size(18.dp))
                            }
                        }
                        // Clienti
                        BkCard(Modifier.fillMaxWidth().bkNoRippleClickable(onOpenClients).testTag("settings-clients")) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                BkIconTile(Icons.Filled.Groups, color = BkColor.azure)
                                Column(Modifier.weight(1f)) {
                                    Text("Clienti", color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    Text("Rubrica operativa di ciurme e charterer.", color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                                }
                                Icon(Icons.Filled.ChevronRight, null, tint = BkColor.faint, modifier = Modifier.size(18.dp))
                            }
                        }
                        // Profilo e password
                        BkCard(Modifier.fillMaxWidth().bkNoRippleClickable { showProfile = true }.testTag("settings-profile")) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                BkIconTile(Icons.Filled.Person, color = BkColor.azure)
                                Column(Modifier.weight(1f)) {
                                    Text("Profilo e password", color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    Text("Dati dell'attività, contatti e accesso.", color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                                }
                                Icon(Icons.Filled.ChevronRight, null, tint = BkColor.faint, modifier = Modifier.size(18.dp))
                            }
                        }
                        // Base operativa
                        BkCard(Modifier.fillMaxWidth()) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                BkLabel("Base operativa")
                                BkPickerField(
                                    label = "Porto",
                                    value = portText.ifEmpty { "Scegli il porto" },
                                    options = ports.map { port ->
                                        BkPickerOption(port.name, selected = port.name == portText) { portText = port.name }
                                    },
                                    emptyMessage = "Nessun porto suggerito.",
                                )
                                // This free-text field shares portText with the picker, so typing
                                // a name that matches a suggested port marks that port selected.
                                BkField("Oppure scrivilo") {
                                    SettingsTextField(
                                        value = portText,
                                        onValueChange = { portText = it },
                                        placeholder = "Es. Marina di Amalfi",
                                    )
                                }
                                // This line shows the resolved port from the last loaded settings,
                                // not the current text, so it changes only after a save reloads
                                // settings; a null or blank value hides the row.
                                s.homePortResolved?.takeIf { it.isNotBlank() }?.let { resolved ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Filled.Anchor, contentDescription = null, tint = BkColor.faint, modifier = Modifier.padding(end = 1.dp))
                                        Text("Previsioni e rotte su: $resolved", style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                                    }
                                }
                            }
                        }
                        // Carburante
                        BkCard(Modifier.fillMaxWidth()) {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                BkLabel("Carburante")
                                // The decimal keyboard only suggests digits; any text can still be
                                // typed, and it is checked only when Save is pressed.
                                BkField("Prezzo gasolio (€/litro)") {
                                    SettingsTextField(
                                        value = priceText,
                                        onValueChange = { priceText = it },
                                        placeholder = "Es. 1,85",
                                        keyboardType = KeyboardType.Decimal,
                                    )
                                }
                            }
                        }
                        BkPrimaryButton(
                            text = "Salva",
                            onClick = {
                                if (isSaving) return@BkPrimaryButton
                                // A price that does not parse is refused here instead of going out
                                // as null and leaving the field's text unsaved behind a success toast.
                                if (priceText.isNotBlank() && parseDecimalInput(priceText) == null) {
                                    toast = BkToastData("Prezzo del gasolio non valido: scrivilo come 1,85.", BkChipTone.Danger)
                                    return@BkPrimaryButton
                                }
                                isSaving = true
                                scope.launch {
                                    try {
                                        // A blank or whitespace-only port is sent as null rather
                                        // than as an empty string.
                                        val homePorto = portText.trim().ifEmpty { null }
                                        // Only an empty field gets here as null, which bkJson
                                        // leaves out, so the saved price stays; "1,85" and "1.85"
                                        // both give 1.85.
                                        val prezzo = parseDecimalInput(priceText)
                                        api.patchSettings(SettingsPatchBody(homePort = homePorto, fuelPricePerLiter = prezzo))
                                        // Reloading afterwards picks up server-derived fields such
                                        // as the resolved port; if the reload fails, the old
                                        // settings are kept and the save still counts as
                                        // successful.
                                        settings = runCatching { api.settings() }.getOrNull() ?: settings
                                        toast = BkToastData("Impostazioni salvate.", BkChipTone.Ok)
                                        // onSaved is called only after the patch succeeds, and
                                        // never on the error path below.
                                        onSaved()
                                    } catch (e: Exception) {
                                        // Only a failure of the patch itself ends up here, since a
                                        // failed reload was already absorbed; the exception
                                        // message is shown, with a fixed fallback.
                                        toast = BkToastData(e.message ?: "Salvataggio non riuscito.", BkChipTone.Danger)
                                    } finally {
                                        // Always clears the flag, so the button works again after
                                        // either outcome.
                                        isSaving = false
                                    }
                                }
                            },
                            modifier = Modifier.alpha(if (isSaving) 0.85f else 1f),
                            loading = isSaving,
                            enabled = isSaving.not(),
                        )
                    }
                }
            }
        }

        if (showProfile) {
            BackHandler { showProfile = false }
            ProfileEditScreen(api = api, onBack = { showProfile = false })
        }

        // The toast is drawn over the whole screen, above the navigation bar inset, and dismissing
        // it clears the state so that the next save can show a new one.
        BkToast(data = toast, onDismiss = { toast = null }, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInset + 18.dp))
    }
}

/**
 * A single-line, borderless text field with autocorrect off, shared by the port and price inputs.
 * The caller owns the value, and the keyboard type defaults to plain text. The placeholder is
 * drawn with the same style in a fainter colour, stacked under the real input in a Box, and
 * appears only while the value is empty.
 */
@Composable
private fun SettingsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    val textStyle = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType),
        cursorBrush = SolidColor(BkColor.azure),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(placeholder, style = textStyle.copy(color = BkColor.faint))
                inner()
            }
        },
    )
}
