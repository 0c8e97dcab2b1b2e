/*
 * Shows one year of accounting month by month, loaded from SkipperApi, and lets the user step the
 * year, pick a filter and select a month whose details appear below. AccountingScreen keeps year,
 * month, filter, the last response, the last error and a pending toast in remembered state. Any
 * change to these keys, or to reloadToken, starts a new fetch. The result then drives which of
 * three states the body shows. MonthRow, MonthDetail, ServiceRow and StepCircle keep no state of
 * their own and pass taps back through lambdas, so every selection flows back into the screen's
 * state and triggers a reload.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.AccountingMonth
import it.selvitro.skipper.data.AccountingMonthSummary
import it.selvitro.skipper.data.AccountingService
import it.selvitro.skipper.data.SkipperAccounting
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.util.concurrent.CancellationException

/**
 * Raising reloadToken from the caller refetches with the current year, month and filter unchanged,
 * because it is one of the effect keys. onOpenExternal receives the id of an external service row
 * that was tapped.
 */
@Composable
fun AccountingScreen(
    api: SkipperApi,
    reloadToken: Int,
    onBack: () -> Unit,
    onOpenExternal: (String) -> Unit,
) {
    StatusBarIcons(dark = false)
    // Computed once and kept across recompositions. Its first four characters must parse as an
    // integer, since the initial year is taken from them and toInt throws otherwise. The whole key
    // becomes the initially selected month.
    val monthKey = remember { currentMonthKey() }
    var year by remember { mutableIntStateOf(monthKey.substring(0, 4).toInt()) }
    // Null means no month is selected. It becomes null whenever the year is stepped, and the
    // request is then sent without a month.
    var month by remember { mutableStateOf<String?>(monthKey) }
    // Holds one of the fixed values "all", "selvitro" or "direct", or the id of a supplier
    // counterpart chosen in the picker.
    var filter by remember { mutableStateOf("all") }
    var data by remember { mutableStateOf<SkipperAccounting?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }

    // A change to any key cancels the running block and starts a new one, so only the latest
    // selection writes data. loadError is not cleared before the call. Until the new response
    // arrives, the screen keeps showing the previous data.
    LaunchedEffect(year, month, filter, reloadToken) {
        try {
            data = api.accounting(year, month, filter)
            loadError = null
        } catch (e: CancellationException) {
            // Rethrown so that a newer selection cancels this load without showing an error.
            throw e
        } catch (e: Exception) {
            // Used when the exception has no message, so the error state always has text to show.
            val msg = e.message ?: "Errore di caricamento."
            loadError = msg
            // With data already on screen, a failure leaves it in place and only raises a toast.
            // Without data, loadError alone drives the full-screen error state, so no toast is
            // shown.
            if (data != null) toast = BkToastData(msg, BkChipTone.Danger)
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(BkColor.screen)
                .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()),
        ) {
            BkAppBar("Contabilità", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            // Copied into a local val so the null checks below smart-cast; a delegated var cannot
            // be smart-cast.
            val d = data
            // The states are decided in order: no data and no error means loading, no data with an
            // error means failure, and any data shows content. Content therefore wins even when a
            // later reload failed.
            if (d == null && loadError == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
            } else if (d == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(Icons.Filled.Receipt, "Impossibile caricare", message = loadError)
                }
            } else {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp)
                        .padding(top = 14.dp, bottom = 24.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Selettori: anno e filtro
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The year is kept between 2020 and 2100; taps beyond either bound do
                        // nothing. The month is reset so that a month key from the old year is not
                        // requested for the new one.
                        StepCircle(Icons.Filled.ChevronLeft) { if (year > 2020) { year -= 1; month = null } }
                        Text("$year", color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
                        StepCircle(Icons.Filled.ChevronRight) { if (year < 2100) { year += 1; month = null } }
                        Spacer(Modifier.weight(1f))
                        // A counterpart id that is missing from the current response's
                        // counterparts falls back to "Fornitore".
                        val filterLabel = when (filter) {
                            "all" -> "Tutto"
                            "selvitro" -> "Solo SelviTro"
                            "direct" -> "Clienti diretti"
                            else -> d.counterparts.firstOrNull { it.id == filter }?.name ?: "Fornitore"
                        }
                        // The options are the three fixed filters followed by every counterpart of
                        // kind "supplier" that is not archived. An archived supplier that is
                        // already selected still gets its name in the label but has no entry in
                        // the list. Each option's lambda writes filter, which refetches.
                        Box(Modifier.fillMaxWidth(0.6f), contentAlignment = Alignment.TopStart) {
                            BkPickerField(
                                "Filtro",
                                filterLabel,
                                options = listOf(
                                    BkPickerOption("Tutto", filter == "all") { filter = "all" },
                                    BkPickerOption("Solo SelviTro", filter == "selvitro") { filter = "selvitro" },
                                    BkPickerOption("Clienti diretti", filter == "direct") { filter = "direct" },
                                ) + d.counterparts.filter { it.kind == "supplier" && !it.archived }
                                    .map { c -> BkPickerOption(c.name, filter == c.id) { filter = c.id } },
                            )
                        }
                    }

                    // Riepilogo mensile
                    BkLabel("Mese per mese")
                    // Every summary in the response gets a row. A row is highlighted when its
                    // month equals the selected key, and tapping it selects that month and
                    // triggers a fetch.
                    for (s in d.months) {
                        MonthRow(s, selected = s.month == month) { month = s.month }
                    }

                    // Dettaglio del mese
                    d.month?.let { m -> MonthDetail(m, onOpenExternal) }
                }
            }
        }

        BkToast(
            toast, { toast = null },
            Modifier.align(Alignment.BottomCenter)
                .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 18.dp),
        )
    }
}

/**
 * A 34 dp circular button with no ripple, used for the year arrows. The icon is decorative and has
 * no content description.
 */
@Composable
private fun StepCircle(icon: ImageVector, onTap: () -> Unit) {
    Box(
        Modifier.size(34.dp).clip(CircleShape).background(BkColor.ghostBg).bkNoRippleClickable(onTap),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(16.dp), tint = BkColor.ink) }
}

/**
 * The left column shows the month label and the counts line. The right column shows the price,
 * then the collected amount in the ok colour and, only when positive, the avere amount in amber.
 */
@Composable
private fun MonthRow(s: AccountingMonthSummary, selected: Boolean, onTap: () -> Unit) {
    BkCard(Modifier.fillMaxWidth().bkNoRippleClickable(onTap), 12.dp, selected) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(s.label, color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                Text(
                    monthCountLine(s.count, s.extCount),
                    color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                Text(euro(s.price), color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Black)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Text(euro(s.collected), color = BkColor.ok, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                    if (s.avere > 0) Text(euro(s.avere), color = BkColor.amber, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Draws the selected month as a grid of stat tiles, then its list of services and the per-supplier
 * and per-external-operator breakdowns. It ends with a hint that is always shown.
 */
@Composable
private fun MonthDetail(m: AccountingMonth, onOpenExternal: (String) -> Unit) {
    BkLabel(m.label)
    // Stat
    val tiles = listOf(
        Triple("Prezzo", euro(m.price), BkColor.ink),
        Triple("Incassato", euro(m.collected), BkColor.ok),
        Triple("Avere", euro(m.avere), BkColor.amber),
        Triple("Dare", euro(m.dare), BkColor.danger),
        Triple("Operatori esterni", euro(m.externalOperatorCost), BkColor.teal),
        Triple("Margine", euro(m.margin), BkColor.azure2),
    )
    // Six tiles split into two rows of three. Each tile has weight(1f), so tiles in a row share
    // the width equally. A seventh tile would sit alone in a third row at full width.
    for (row in tiles.chunked(3)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            for ((label, value, accent) in row) {
                Column(
                    Modifier.weight(1f).background(BkColor.card, RoundedCornerShape(14.dp))
                        .border(1.dp, BkColor.line, RoundedCornerShape(14.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Both the label and the value are limited to one line. Only the label gets an
                    // ellipsis, so a long value is cut off.
                    Text(label.uppercase(), color = BkColor.faint, fontSize = 9.5.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(value, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black,
                        maxLines = 1)
                }
            }
        }
    }

    // Servizi
    BkLabel(if (m.services.isEmpty()) "Servizi" else "Servizi · ${m.services.size}")
    // The header drops its count when the list is empty. This empty state appears in its place,
    // and the loop below draws nothing.
    if (m.services.isEmpty()) BkEmptyState(Icons.Filled.Receipt, "Nessun servizio nel mese")
    for (svc in m.services) {
        // Only rows whose source is "external" open anything; tapping any other row does nothing.
        // This matches the chevron that ServiceRow draws only for external rows.
        ServiceRow(svc) { if (svc.source == "external") onOpenExternal(svc.id) }
    }

    // Per fornitore
    if (m.bySupplier.isNotEmpty()) {
        BkLabel("Per fornitore")
        for (c in m.bySupplier) {
            BkCard(Modifier.fillMaxWidth(), 12.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(c.name, color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // 0 reads as fully settled and 1 uses the singular. Every other count,
                        // including a negative one, uses the plural form with the open amount.
                        val openLabel = when (c.open) {
                            0 -> "tutto saldato"
                            1 -> "1 partita aperta · ${euro(c.openAmount)}"
                            else -> "${c.open} partite aperte · ${euro(c.openAmount)}"
                        }
                        // Green only when nothing is open; any other count is shown in amber.
                        Text(openLabel, color = if (c.open == 0) BkColor.ok else BkColor.amber,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                        Text("avere ${euro(c.avere)}", color = BkColor.amber, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                        // Dare appears only when it is above zero, while avere is always shown.
                        if (c.dare > 0) Text("dare ${euro(c.dare)}", color = BkColor.danger, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // Per operatore esterno
    if (m.byExternalOperator.isNotEmpty()) {
        BkLabel("Operatori esterni")
        for (o in m.byExternalOperator) {
            BkCard(Modifier.fillMaxWidth(), 12.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(o.name, color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (o.open == 0) "tutto pagato" else "${o.open} da pagare · ${euro(o.openDue)}",
                            color = if (o.open == 0) BkColor.ok else BkColor.teal,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                        Text("dovuto ${euro(o.due)}", color = BkColor.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
    // Reminds the user that collections and settlements are recorded from each external service's
    // own screen, not from here.
    Text(
        "Registra incassi e salda le partite dalla scheda di ogni servizio esterno.",
        color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The left column shows the date, the time when present, a source chip, the title on at most two
 * lines and the counterpart. The right column shows the price and the collection status.
 */
@Composable
private fun ServiceRow(svc: AccountingService, onTap: () -> Unit) {
    BkCard(Modifier.fillMaxWidth().bkNoRippleClickable(onTap), 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "${extDayLabel(svc.date)}${if (svc.time != null) " ${svc.time}" else ""}",
                        color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                    )
                    val ext = svc.source == "external"
                    // Any source other than "external" is labelled SELVITRO with the azure tone.
                    BkChip(if (ext) "ESTERNA" else "SELVITRO", tone = if (ext) BkChipTone.Amber else BkChipTone.Azure)
                }
                Text(svc.title, color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(svc.counterpart, color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.End) {
                Text(euro(svc.price), color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Black)
                // When collectedFlag is false, the remaining avere is shown as the amount still to
                // collect. When it is true, no amount is shown.
                Text(
                    if (svc.collectedFlag) "incassato" else "da incassare ${euro(svc.avere)}",
                    color = if (svc.collectedFlag) BkColor.ok else BkColor.amber,
                    fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                )
            }
            // The chevron appears only on external rows, the only ones whose tap does something in
            // MonthDetail.
            if (svc.source == "external") {
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = BkColor.faint)
            }
        }
    }
}
