/*
 * Renders the direct-sale settings panel and a dashboard reminder, both backed by SkipperApi and
 * sharing DirectBookingState.settings. The panel loads settings in an effect keyed on a retry
 * counter, tracks a DirectPhase, and sends each toggle either straight to an optimistic PATCH or
 * first through a confirmation dialog. Every successful load or PATCH in the panel is also written
 * into the shared DirectBookingState.settings, which the reminder collects, so a change made in
 * the panel can change whether the reminder shows. The reminder refreshes that shared value once
 * unless already dismissed, and records dismissal in a LocalFlag read when it is first composed.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.DirectBookingLogic
import it.selvitro.skipper.data.DirectBookingPatch
import it.selvitro.skipper.data.DirectBookingSettings
import it.selvitro.skipper.data.DirectBookingState
import it.selvitro.skipper.data.DirectVertical
import it.selvitro.skipper.data.LocalFlag
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The "Vendita immediata" panel: one switch per vertical, each saved
 * optimistically with rollback on failure. A not-ready endpoint renders as a
 * quiet state, not a failure.
 */
@Composable
fun DirectBookingSection(
    api: SkipperApi,
    onToast: (BkToastData) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The phase drives nearly every branch below: the per-row status line, the grey-out, whether
    // switches are enabled (only Ready), the descriptor text and whether "Riprova" appears; it
    // starts as Loading.
    val phase = remember { mutableStateOf<DirectPhase>(DirectPhase.Loading) }
    // Panel-local copy of the settings; it stays null until the first successful load, so every
    // row reads as off and applyToggle returns early until then.
    val settings = remember { mutableStateOf<DirectBookingSettings?>(null) }

    // The vertical whose confirmation dialog is open, and the vertical whose PATCH
    // is in flight (its toggle swaps for a spinner until the server answers).
    val pendingConfirm = remember { mutableStateOf<DirectVertical?>(null) }
    // A single nullable slot, so at most one PATCH runs at a time: while it is non-null every
    // switch is disabled, not just the saving one.
    val saving = remember { mutableStateOf<DirectVertical?>(null) }

    // Bumping this key re-runs the load (used by "Riprova").
    val retry = remember { mutableStateOf(0) }
    // PATCH coroutines run in this composition-bound scope.
    val scope = rememberCoroutineScope()
    val haptic = rememberBkHaptic()

    // Fetch both flags on enter (and on retry). On failure, a not-ready reply
    // renders as the quiet NotReady state; anything else surfaces as Failed text.
    LaunchedEffect(retry.value) {
        // Without settings yet the loading state is shown; already-loaded
        // settings stay painted until the server answers.
        if (settings.value == null) phase.value = DirectPhase.Loading
        try {
            val loaded = api.directBooking()
            settings.value = loaded
            // Mirrors the result into the shared state so the dashboard reminder sees the same
            // values.
            DirectBookingState.settings.value = loaded
            phase.value = DirectPhase.Ready
        } catch (e: Exception) {
            // A failure leaves settings untouched, so values from an earlier load stay painted
            // while the phase moves to NotReady or Failed.
            phase.value = if (DirectBookingLogic.isNotReady(e)) {
                DirectPhase.NotReady
            } else {
                // Failed carries the full text shown in the descriptor: a fixed prefix followed by
                // DirectBookingLogic.errorMessage(e).
                DirectPhase.Failed("Impossibile caricare la vendita immediata. ${DirectBookingLogic.errorMessage(e)}")
            }
        }
    }

    // Requires loaded settings. The pre-toggle value is kept as the rollback snapshot. Example: a
    // vertical is off, the user confirms turning it on; the row shows on at once with a spinner,
    // then either the server's reply replaces it or the snapshot comes back.
    fun applyToggle(vertical: DirectVertical, on: Boolean) {
        val current = settings.value ?: return
        // The value returned by with is painted immediately, before the server answers.
        val optimistic = current.with(vertical, on)
        settings.value = optimistic
        saving.value = vertical
        scope.launch {
            try {
                // The patch is built from just this vertical and its new value.
                val persisted = api.patchDirectBooking(DirectBookingPatch.of(vertical, on))
                // The server's reply overwrites the optimistic value, so the UI ends up showing
                // what the server returned, even if it differs from what was asked.
                settings.value = persisted
                DirectBookingState.settings.value = persisted
                haptic(true)
                // The title is lowercased so it reads naturally mid-sentence in the toast.
                val what = vertical.title.lowercase()
                onToast(
                    BkToastData(
                        if (on) "Vendita immediata attiva per $what."
                        else "Vendita immediata spenta per $what.",
                        BkChipTone.Ok,
                    ),
                )
            } catch (e: CancellationException) {
                // Leaving the panel cancels the call: no rollback, haptic or toast on another screen.
                throw e
            } catch (e: Exception) {
                // Rollback; a not-ready reply promotes the panel to the quiet state.
                settings.value = current
                // Failure feedback pairs with haptic(true) on success.
                haptic(false)
                // Only a not-ready error changes the phase; any other error leaves it Ready, so
                // the switch stays usable and the Danger toast carries the message.
                if (DirectBookingLogic.isNotReady(e)) phase.value = DirectPhase.NotReady
                onToast(BkToastData(DirectBookingLogic.errorMessage(e), BkChipTone.Danger))
            } finally {
                // Runs on success and failure alike, bringing back the switch and re-enabling
                // every row.
                saving.value = null
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the label take the remaining width, pushing the chip to the right
            // edge.
            BkLabel("Vendita immediata", modifier = Modifier.weight(1f))
            // A quiet chip marks the not-ready state in the header.
            if (phase.value == DirectPhase.NotReady) {
                BkChip("Non ancora disponibile", tone = BkChipTone.Amber)
            }
        }

        // One card, one row per vertical, divided by hairlines.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(16.dp)),
        ) {
            // Rows follow the enum's declaration order. Dividers go before every row except the
            // first, inset by 60dp = 12dp row padding + 36dp icon tile + 12dp spacing, so they
            // start under the text column.
            DirectVertical.entries.forEachIndexed { index, vertical ->
                if (index > 0) {
                    HorizontalDivider(
                        color = BkColor.line,
                        modifier = Modifier.padding(start = 60.dp),
                    )
                }
                // False while settings are null, so before the first successful load every row
                // renders as off.
                val on = settings.value?.isOn(vertical) == true
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        // A not-ready panel is greyed out.
                        .alpha(if (phase.value == DirectPhase.NotReady) 0.6f else 1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Vertical icon tile: 36dp circle, tinted by the on/off state.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background((if (on) BkColor.ok else BkColor.azure).copy(alpha = 0.10f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Boat gets the sailing icon; every other vertical gets the groups icon.
                        Icon(
                            if (vertical == DirectVertical.Boat) Icons.Filled.Sailing else Icons.Filled.Groups,
                            contentDescription = null,
                            tint = if (on) BkColor.ok else BkColor.azure2,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            vertical.title,
                            style = TextStyle(
                                color = BkColor.ink,
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                        // Ready shows the logic's on/off wording; Loading and Failed fall to the
                        // blank placeholder, which keeps the row height stable.
                        val line = when (phase.value) {
                            DirectPhase.Ready -> DirectBookingLogic.stateLine(on)
                            DirectPhase.NotReady -> "Non ancora disponibile."
                            // During load (or a failed load) show a quiet placeholder.
                            else -> " "
                        }
                        Text(
                            line,
                            style = TextStyle(
                                color = if (on) BkColor.ok else BkColor.muted,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                    // While this vertical's PATCH is in flight the toggle swaps for a
                    // spinner; the other vertical keeps its switch.
                    if (saving.value == vertical) {
                        // Fixed 52dp width keeps the text column about as wide as when the switch
                        // is shown.
                        Box(
                            modifier = Modifier.width(52.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                strokeWidth = 2.dp,
                                color = BkColor.azure,
                            )
                        }
                    } else {
                        // Disabled unless the phase is Ready and no PATCH is in flight, so
                        // Loading, Failed and NotReady rows cannot be toggled.
                        Switch(
                            checked = on,
                            enabled = phase.value == DirectPhase.Ready && saving.value == null,
                            onCheckedChange = { next ->
                                if (DirectBookingLogic.needsConfirmation(on, next)) {
                                    // Opening the dialog sends nothing and leaves the switch where
                                    // it was; only "Capito" calls applyToggle, always with true.
                                    pendingConfirm.value = vertical
                                } else {
                                    // Changes that need no confirmation go straight to the
                                    // optimistic PATCH.
                                    applyToggle(vertical, next)
                                }
                            },
                            colors = SwitchDefaults.colors(checkedTrackColor = BkColor.ok),
                            modifier = Modifier.testTag("direct-booking-toggle-${vertical.key}"),
                        )
                    }
                }
            }
        }

        // The descriptor: the server's explanation when present, otherwise a
        // default text; loading, not-ready and failed states have their own line.
        val descriptor = when (val p = phase.value) {
            DirectPhase.Loading -> "Carico l'impostazione…"
            DirectPhase.NotReady -> "Non ancora disponibile: la vendita immediata si potrà attivare a breve. Intanto ogni richiesta ti arriva da confermare."
            is DirectPhase.Failed -> p.message
            // A null or blank server explanation falls back to the built-in text.
            DirectPhase.Ready -> settings.value?.explanation?.takeIf { it.isNotBlank() }
                ?: "Se attivi la prenotazione diretta, i clienti e le strutture partner possono prenotare e pagare subito la tua barca o il tuo tour nelle date libere, senza chiederti conferma. Se resta spenta, ogni richiesta arriva a te (o in gara) e confermi tu."
        }
        Text(
            descriptor,
            style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
        )

        // Tapping bumps retry, which restarts the load effect; settings painted earlier stay on
        // screen while it runs.
        if (phase.value is DirectPhase.Failed) {
            Text(
                "Riprova",
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                ),
                modifier = Modifier.bkNoRippleClickable { retry.value += 1 },
            )
        }
    }

    // Confirmation before switching a vertical on.
    pendingConfirm.value?.let { vertical ->
        AlertDialog(
            onDismissRequest = { pendingConfirm.value = null },
            title = { Text(DirectBookingLogic.confirmTitle(vertical)) },
            text = { Text(DirectBookingLogic.confirmMessage(vertical)) },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("direct-booking-confirm"),
                    onClick = {
                        pendingConfirm.value = null
                        applyToggle(vertical, true)
                    },
                ) { Text("Capito") }
            },
            dismissButton = {
                TextButton(onClick = { pendingConfirm.value = null }) { Text("Annulla") }
            },
        )
    }
}

/**
 * A dismissible dashboard reminder, shown while [DirectBookingLogic.shouldRemind]
 * says so. Tapping the body calls [onOpen]; both the body and the close button
 * persist the dismissal through a local flag ([LocalFlag]).
 */
@Composable
fun DirectBookingReminder(
    api: SkipperApi,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The flag is keyed by this fixed name inside rememberLocalFlagsDir(); isSet() is read into
    // state only on first composition, and later changes go through dismissed.
    val flag = LocalFlag(rememberLocalFlagsDir(), "direct-booking-reminder-dismissed")
    val dismissed = remember { mutableStateOf(flag.isSet()) }
    // Collected shared settings, written by this reminder's refresh and by the panel's loads and
    // PATCHes.
    val settings by DirectBookingState.settings.collectAsState()

    // Refresh the shared settings once, unless the reminder was already
    // dismissed; a failed load leaves them unchanged.
    LaunchedEffect(Unit) {
        // A dismissed reminder makes no network call.
        if (dismissed.value) return@LaunchedEffect
        // runCatching drops any failure, so the shared value keeps whatever it held, possibly
        // null, and shouldRemind decides from that.
        runCatching { api.directBooking() }
            .onSuccess { DirectBookingState.settings.value = it }
    }

    // Returning early draws nothing; the decision rests only on the shared settings and the
    // dismissed state.
    if (!DirectBookingLogic.shouldRemind(settings, dismissed.value)) return

    // Setting the state as well as the flag makes the reminder vanish on the next recomposition
    // instead of waiting for the flag to be read again.
    val dismiss = {
        flag.set()
        dismissed.value = true
    }
    // The reminder is marked dismissed before onOpen runs, so it is already gone if the user comes
    // back to the dashboard.
    val onOpenAndForget = {
        // Opening also marks the reminder as dismissed.
        flag.set()
        dismissed.value = true
        onOpen()
    }

    // Amber info tone rather than an error.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(BkColor.amberBg)
            .border(1.dp, BkColor.amber.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
            .testTag("direct-booking-reminder"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon; the text next to it carries the meaning, hence no content description.
        Icon(
            Icons.Filled.FlashOff,
            contentDescription = null,
            tint = BkColor.amber,
            modifier = Modifier.size(16.dp),
        )
        // The body opens; the close button only dismisses.
        Row(
            modifier = Modifier
                .weight(1f)
                .bkNoRippleClickable(onOpenAndForget)
                .padding(vertical = 8.dp)
                .testTag("direct-booking-reminder-open"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only this inner Row is the open target; its padding enlarges the tap area
            // vertically.
            Text(
                "Vendita immediata spenta",
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // Middle-dot separator between the state and the call to action.
            Text("·", style = TextStyle(color = BkColor.faint, fontSize = 13.sp))
            Text(
                "Attiva",
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                ),
            )
        }
        // 36dp tap target for the dismiss.
        Box(
            modifier = Modifier
                .size(36.dp)
                .bkNoRippleClickable(dismiss)
                .testTag("direct-booking-reminder-close"),
            contentAlignment = Alignment.Center,
        ) {
            // The close icon is the one labelled element, since the whole Box is a tap target with
            // no text of its own.
            Icon(
                Icons.Filled.Close,
                contentDescription = "Chiudi",
                tint = BkColor.faint,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
