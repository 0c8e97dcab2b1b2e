/*
 * Renders a fuel-cost calculator for a day trip. The user picks a boat and two ports, can type a
 * one-way distance and can choose round trip. The composable loads the fleet and port lists, then
 * asks SkipperApi for an estimate whenever any input changes. It fills the distance field from the
 * server's answer until the user types their own, and shows miles, litres and cost. When a boat
 * has no consumption figure, an inline field saves it and reloads the fleet. Small private
 * composables draw the stat tiles, the round save button and the bare numeric text field.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.BkType
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.FuelEstimate
import it.selvitro.skipper.data.FuelPort
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Returns null for null input so callers can fall back with ?: to a dash. Whole values print
 * without decimals, so 12.0 becomes "12 nm". Other values get one decimal in the Italian locale,
 * which uses a comma, so 7.5 becomes "7,5 nm".
 */
fun nmText(value: Double?): String? {
    if (value != null) {
        return if (value % 1.0 == 0.0) "${value.roundToInt()} nm" else String.format(Locale.ITALIAN, "%.1f nm", value)
    } else {
        return null
    }
}

/**
 * Follows the same rules as nmText with a litre suffix: 40.0 gives "40 l" and 12.5 gives "12,5 l".
 */
fun litersText(value: Double?): String? {
    if (value != null) {
        return if (value % 1.0 == 0.0) "${value.roundToInt()} l" else String.format(Locale.ITALIAN, "%.1f l", value)
    } else {
        return null
    }
}

/**
 * Maps the estimate's missing code to a user hint. "consumo" points to the consumption field on
 * this screen and "prezzo" points to Settings. Any other code, including null, yields null, so no
 * hint is drawn.
 */
fun fuelMissingHint(missing: String?): String? {
    if (missing == "consumo") return "Manca il consumo della barca: dichiara i litri per miglio qui sotto."
    return if (missing == "prezzo") "Manca il prezzo del gasolio: impostalo nelle Impostazioni." else null
}

@Composable
fun FuelScreen(
    api: SkipperApi,
    reloadToken: Int,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    StatusBarIcons(false)
    // All screen state lives in remembered locals. Both the composable body and the coroutines
    // launched from it read and write these locals, so every async result lands directly in the
    // UI.
    var boats by remember { mutableStateOf<List<FleetBoat>>(emptyList()) }
    var ports by remember { mutableStateOf<List<FuelPort>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var boatId by remember { mutableStateOf<String?>(null) }
    var fromId by remember { mutableStateOf<String?>(null) }
    var toId by remember { mutableStateOf<String?>(null) }
    var nmField by remember { mutableStateOf("") }
    var nmTouched by remember { mutableStateOf(false) }
    var roundTrip by remember { mutableStateOf(true) }
    var estimate by remember { mutableStateOf<FuelEstimate?>(null) }
    var estimating by remember { mutableStateOf(false) }
    var lpnmField by remember { mutableStateOf("") }
    var savingLpnm by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // Last reload token already handled, so a reload runs only when it changes.
    var lastToken by remember { mutableStateOf(reloadToken) }
    val scope = rememberCoroutineScope()

    // Loads the fleet and the ports; a failure on the ports alone leaves the list empty.
    suspend fun loadBase() {
        // The fleet call comes first. If it throws, ports is never reached and both lists keep
        // their previous values, so a failed reload after a good one leaves the old data on
        // screen.
        try {
            boats = api.fleet().boats
            ports = runCatching { api.fuelPorts().ports }.getOrElse { emptyList() }
            // An existing selection is kept across reloads, and only the first load defaults to
            // the first boat. If a reload drops the selected boat, the lookup in the boat card
            // finds nothing and the picker shows its placeholder.
            if (boatId == null) {
                boatId = boats.firstOrNull()?.boatId
            }
            loadError = null
        } catch (e: Exception) {
            loadError = e.message ?: "Errore di caricamento."
        }
        // This runs after both success and failure, so the initial spinner always gives way to
        // either the form or the empty state.
        isLoading = false
    }

    // Saves the typed consumption for the given boat. It does nothing when there is no boat, when
    // the text does not parse, or while a save is already running, which keeps repeated taps from
    // launching parallel requests.
    fun saveLpnm(boat: FleetBoat?) {
        if (boat == null) return
        val d = parseDecimalInput(lpnmField)
        if (d != null) {
            if (savingLpnm) return
            savingLpnm = true
            scope.launch {
                try {
                    api.setFuelLpnm(boat.boatId, d)
                    toast = BkToastData("Consumo salvato: ${decimalInputText(d)} l/nm.", BkChipTone.Ok)
                    // Reloading makes the boat carry its new fuelLpnm, which swaps the input for
                    // the chip. Because boats is an estimate key, the reload also recomputes the
                    // estimate. loadBase catches its own errors, so a failed reload never turns
                    // this into a save-failure toast.
                    loadBase()
                } catch (e: Exception) {
                    toast = BkToastData(e.message ?: "Salvataggio non riuscito.", BkChipTone.Danger)
                } finally {
                    // Cleared in finally so the button re-enables after success and after failure
                    // alike.
                    savingLpnm = false
                }
            }
        }
    }

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { loadBase() }
    LaunchedEffect(reloadToken) {
        // On first composition the token equals lastToken, so this effect skips and the launch
        // above does the only initial load. For example, token 0 at start is skipped, and a later
        // 1 loads once and records 1.
        if (reloadToken != lastToken) {
            lastToken = reloadToken
            loadBase()
        }
    }
    // A manual distance is only sent after the user has typed. Text that does not parse gives
    // null, so the server falls back to its own distance.
    val nmManual =
        if (nmTouched) parseDecimalInput(nmField) else null
    // Restarts whenever a selection, the round-trip flag, the parsed manual distance or the fleet
    // changes. LaunchedEffect cancels the previous run on a key change, so only the latest inputs
    // finish writing the estimate.
    LaunchedEffect(boatId, fromId, toId, roundTrip, nmManual, boats) {
        val currentBoatId = boatId
        val from = fromId
        val to = toId
        // Nothing is requested until boat and both ports are set, and until then the previous
        // estimate stays in state.
        if (currentBoatId != null && from != null && to != null) {
            estimating = true
            // A failed request becomes a null estimate, and the result card then shows dashes in
            // every tile. A cancelled run ends here and leaves the newer run's state alone.
            estimate = runCatching { api.fuelEstimate(from, to, currentBoatId, nmManual, roundTrip) }
                .onFailure { if (it is CancellationException) throw it }.getOrNull()
            // Before the user types, the field mirrors the server's one-way distance. Writing
            // nmField does not set nmTouched and is not an effect key, so this write does not
            // trigger another request.
            if (!nmTouched) {
                val oneWay = estimate?.oneWayNm
                if (oneWay != null) nmField = decimalInputText(oneWay)
            }
            estimating = false
        }
    }
    // The layout pads for the system bars manually. The top inset goes on the outer column, and
    // the bottom inset is added to the scroll content and to the toast offset.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BkColor.screen)
                .padding(top = statusTop)
        ) {
            BkAppBar("Carburante", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)
            when {
                isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) { CircularProgressIndicator(color = BkColor.azure) }
                }

                // Shows the load error when the fleet failed. Otherwise it shows the default
                // message for an empty fleet. Once boats exist, a later loadError is never
                // displayed.
                boats.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        val text = loadError ?: "Serve una barca per fare i conti della giornata."
                        BkEmptyState(
                            Icons.Filled.LocalGasStation,
                            if (loadError != null) "Impossibile caricare la flotta" else "Nessuna barca in flotta",
                            message = text
                        )
                    }
                }

                else -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .imePadding()
                            .padding(horizontal = 18.dp)
                            .padding(top = 14.dp, bottom = 24.dp + bottomPadding),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        BkCard(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Resolves the selected id against the current list. The result is
                            // null when nothing is selected or the id is no longer present.
                            val boat = boats.firstOrNull { b -> b.boatId == boatId }
                            Column(
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                BkLabel("Barca")
                                val boatText = boat?.name ?: "Scegli la barca"
                                val boatOptions = ArrayList<BkPickerOption>()
                                for (b in boats) {
                                    // Each option label is the boat name, followed by its
                                    // consumption in l/nm when it has one, so boats still lacking
                                    // the figure can be told apart in the list.
                                    boatOptions.add(
                                        BkPickerOption(
                                            b.name + (b.fuelLpnm?.let {
                                                " · " + decimalInputText(
                                                    it
                                                ) + " l/nm"
                                            } ?: ""),
                                            b.boatId == boatId,
                                        ) { boatId = b.boatId }
                                    )
                                }
                                BkPickerField("Barca", boatText, boatOptions)
                                // The input appears only for a selected boat with no consumption.
                                // Once a value is saved and reloaded, the chip replaces it, and
                                // this screen offers no way to edit it again.
                                if (boat != null && boat.fuelLpnm == null) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                                    ) {
                                        BkField(
                                            "Consumo (litri per miglio)",
                                            Modifier.weight(1f)
                                        ) {
                                            FuelTextField(lpnmField,
                                                { value -> lpnmField = value },
                                                "Es. 1,8")
                                        }
                                        // The button is enabled only while the text parses and no
                                        // save is running. While saving, loading switches its icon
                                        // to a spinner.
                                        SaveRoundButton(
                                            parseDecimalInput(lpnmField) != null &&
                                                    !savingLpnm,
                                            savingLpnm
                                        ) {
                                            saveLpnm(boat)
                                        }
                                    }
                                } else {
                                    boat?.fuelLpnm?.let {
                                        BkChip(
                                            text = decimalInputText(it) + " l/nm",
                                            icon = Icons.Filled.LocalGasStation,
                                            tone = BkChipTone.Teal
                                        )
                                    }
                                }
                            }
                        }
                        BkCard(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                BkLabel("Rotta")
                                val fromText = ports.firstOrNull { p -> p.id == fromId }?.name
                                    ?: "Porto di partenza"
                                val fromOptions = ArrayList<BkPickerOption>()
                                for (p in ports) {
                                    fromOptions.add(
                                        BkPickerOption(
                                            p.name, p.id == fromId
                                        ) {
                                            fromId = p.id
                                            nmTouched = false
                                        }
                                    )
                                }
                                BkPickerField("Da", fromText, fromOptions)
                                val toText = ports.firstOrNull { p -> p.id == toId }?.name
                                    ?: "Porto di arrivo"
                                val toOptions = ArrayList<BkPickerOption>()
                                for (p in ports) {
                                    toOptions.add(
                                        BkPickerOption(
                                            p.name, p.id == toId
                                        ) {
                                            // The same reset as for the departure port applies
                                            // here.
                                            toId = p.id
                                            nmTouched = false
                                        }
                                    )
                                }
                                BkPickerField("A", toText, toOptions)
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    BkField("Miglia (sola andata)", Modifier.weight(1f)) {
                                        // Any edit marks the distance as manual. The parsed value
                                        // then becomes an effect key, and each edit that changes
                                        // it triggers a new estimate.
                                        FuelTextField(nmField,
                                            { value ->
                                                nmField = value
                                                nmTouched = true
                                            },
                                            "—"
                                        )
                                    }
                                    // The amber "stima" chip marks a distance the server flagged
                                    // as estimated. It hides once the user types, because the
                                    // figure is then the user's own.
                                    if (estimate?.nmEstimated == true) {
                                        if (!nmTouched) {
                                            BkChip("stima", tone = BkChipTone.Amber)
                                        }
                                    }
                                }
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.SwapVert,
                                        contentDescription = null,
                                        modifier = Modifier.size(15.dp),
                                        tint = BkColor.muted
                                    )
                                    Text(
                                        text = "Andata e ritorno",
                                        modifier = Modifier.weight(1f),
                                        style = TextStyle(
                                            color = BkColor.ink,
                                            fontSize = 13.5.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    )
                                    val switchColors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = BkColor.azure
                                    )
                                    // The field holds the one-way distance, and this flag tells
                                    // the server whether to count the return leg in the totals
                                    // shown below.
                                    Switch(
                                        checked = roundTrip,
                                        onCheckedChange = { roundTrip = it },
                                        colors = switchColors
                                    )
                                }
                            }
                        }
                        BkCard(
                            modifier = Modifier.fillMaxWidth(),
                            showInteriorGrid = true
                        ) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                BkLabel("La giornata")
                                if (fromId != null && toId != null) {
                                    // The spinner shows only when nothing has been computed yet.
                                    // During later recalculations the previous figures stay
                                    // visible until the new estimate replaces them, or until a
                                    // failure turns them into dashes.
                                    if (estimating && estimate == null) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(18.dp),
                                            color = BkColor.azure
                                        )
                                    } else {
                                        val est = estimate
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                                        ) {
                                            FuelStat(
                                                "Miglia",
                                                nmText(est?.totalNm) ?: "—",
                                                Modifier.weight(1f)
                                            )
                                            FuelStat(
                                                "Litri",
                                                litersText(est?.liters) ?: "—",
                                                Modifier.weight(1f)
                                            )
                                            // The cost is formatted through euro when present.
                                            // Otherwise it falls back to a dash, like the other
                                            // tiles.
                                            val text = est?.cost?.let { euro(it) } ?: "—"
                                            FuelStat("Costo giornata", text, Modifier.weight(1.2f), true)
                                        }
                                        val hint = fuelMissingHint(est?.missing)
                                        if (hint != null) {
                                            Text(
                                                text = hint,
                                                style = TextStyle(
                                                    color = BkColor.amber,
                                                    fontSize = 12.5.sp,
                                                    fontWeight = FontWeight.SemiBold
                                                )
                                            )
                                            // Only a missing price links to Settings. A missing
                                            // consumption is fixed in the boat card above, which
                                            // shows its input in exactly that case.
                                            if (est?.missing == "prezzo") {
                                                Text(
                                                    "Apri le Impostazioni",
                                                    Modifier
                                                        .background(BkColor.ghostBg, RoundedCornerShape(99.dp))
                                                        .bkNoRippleClickable(onOpenSettings)
                                                        .padding(
                                                            horizontal = 12.dp,
                                                            vertical = 7.dp
                                                        ),
                                                    style = TextStyle(
                                                        color = BkColor.azure,
                                                        fontSize = 12.5.sp,
                                                        fontWeight = FontWeight.Bold
                                                    )
                                                )
                                            }
                                        }
                                    }
                                } else {
                                    Text(
                                        "Scegli la rotta per fare i conti.",
                                        style = TextStyle(color = BkColor.muted, fontSize = 13.sp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // Sits in the outer Box after the column, so it draws over the content. Dismissing it
        // clears toast, which lets the next save show a fresh message.
        BkToast(
            toast,
            { toast = null },
            Modifier.align(Alignment.BottomCenter).padding(bottom = bottomPadding + 18.dp)
        )
    }
}

@Composable
private fun FuelStat(label: String, value: String, modifier: Modifier = Modifier, accent: Boolean = false) {
    val background = if (accent) BkColor.azure.copy(alpha = 0.08f) else BkColor.fieldBg
    Column(
        modifier = modifier.background(background, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        BkLabel(label)
        Text(value, style = BkType.numberStyle(16.sp).copy(color = if (accent) BkColor.azure2 else BkColor.ink))
    }
}

@Composable
private fun SaveRoundButton(enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    val background = if (enabled) BkColor.azure else BkColor.fieldBg
    val stroke = if (enabled) BkColor.azure2 else BkColor.line
    val buttonSize = Modifier.size(44.dp)
    // A disabled button gets no click modifier at all, so taps are ignored instead of reaching a
    // guarded handler.
    val clickable = if (enabled) Modifier.bkNoRippleClickable(onClick) else Modifier
    Box(
        modifier = buttonSize.clip(RoundedCornerShape(14.dp)).background(background).border(1.dp, stroke, RoundedCornerShape(14.dp)).then(clickable),
        contentAlignment = Alignment.Center
    ) {
        // The spinner replaces the check icon while saving. Background and stroke still follow
        // enabled alone.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(15.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(imageVector = Icons.Filled.Check, contentDescription = "Salva consumo", modifier = Modifier.size(17.dp), tint = if (enabled) Color.White else BkColor.faint)
        }
    }
}

@Composable
private fun FuelTextField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    val textStyle = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
    // Uses a single-line field with the decimal keyboard and no autocorrect. The decoration box
    // lets the caller's BkField supply the visible frame.
    BasicTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), textStyle = textStyle, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Decimal), singleLine = true, cursorBrush = SolidColor(BkColor.azure)) { innerTextField ->
        Box(contentAlignment = Alignment.TopStart) {
            // The placeholder is stacked under the inner field and drawn only while the value is
            // empty, so it vanishes on the first typed character.
            if (value.length == 0) {
                Text(placeholder, style = textStyle.copy(color = BkColor.faint))
            }
            innerTextField()
        }
    }
}
