/*
 * Shows one day of boat services: a header with a day stepper, then either a spinner, the service
 * list with any jobs handed to outside operators, or an error state. Changing `day`, pulling to
 * refresh, or receiving a new `reloadToken` each runs `load` for the current day. `load` writes
 * its results back through setter lambdas into the screen's remembered state, and each
 * recomposition picks one of the three views from that state. Taps never act here: they are routed
 * to the caller's `onOpenDeparture` or `onOpenExternal` callbacks.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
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
import it.selvitro.core.design.BkType
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.BoatPlanningItem
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.OutsourcedRow
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

/** Riga meta del servizio: barca · formato charter · posti · cliente (se withGuest). */
fun serviceMetaLine(item: BoatPlanningItem, withGuest: Boolean = true): String = buildList {
  // Each part is added only when present and non-empty, so missing fields leave no stray
  // separators; a boat and a format with nothing else yield just those two joined by " · ".
  item.boatName?.takeIf { it.isNotEmpty() }?.let { add(it) }
  item.charterFormatLabel?.takeIf { it.isNotEmpty() }?.let { add(it) }
  // The seat count is shown only for departures with a positive `seatsMax`, so a zero maximum
  // hides it; 3 taken of 8 gives "3/8 posti".
  if (item.kind == "departure" && item.seatsMax > 0) add("${item.seatsTaken}/${item.seatsMax} posti")
  // Callers that show the guest on its own line pass false so the name is not printed twice.
  if (withGuest) item.guestName?.takeIf { it.isNotEmpty() }?.let { add(it) }
}.joinToString(" · ")

/** Etichetta+tono dello stato slot per la riga servizio; null = nessun chip. */
fun serviceStatusChip(status: String?): Pair<String, BkChipTone>? = when (status) {
  "external" -> "Esterna" to BkChipTone.Amber
  "confirmed" -> "Confermata" to BkChipTone.Ok
  "pending" -> "In attesa" to BkChipTone.Amber
  "cancelled" -> "Annullata" to BkChipTone.Danger
  else -> null
}

/** "Uscite di Oggi" — planning uscite/noleggi giornaliero con navigazione per data:
 *  header + stepper giorno e lista.
 *  Il tap sulla riga di un'uscita apre il dettaglio (onOpenDeparture), quello di una esterna
 *  apre il dettaglio esterna (onOpenExternal); i noleggi restano non toccabili. */
@Composable
fun ServicesTodayScreen(
  api: SkipperApi, reloadToken: Int, onBack: () -> Unit,
  onOpenDeparture: (String) -> Unit,
  onOpenExternal: (String) -> Unit = {},
) {
  StatusBarIcons(dark = false)

  // The starting day comes from `SKIPPER_ROME_ZONE` rather than the device's default zone, so
  // "today" follows that zone.
  var day by remember { mutableStateOf(LocalDate.now(SKIPPER_ROME_ZONE)) }
  // Null means no successful load has happened yet; the body uses this to choose between the
  // spinner, the list and the error view.
  var services by remember { mutableStateOf<List<BoatPlanningItem>?>(null) }
  var outsourced by remember { mutableStateOf<List<OutsourcedRow>>(emptyList()) }
  var loading by remember { mutableStateOf(true) }
  var refreshing by remember { mutableStateOf(false) }
  var loadError by remember { mutableStateOf<String?>(null) }

  // Keyed on `day`, so each step to another day relaunches the load, and Compose cancels any load
  // still running for the previous day. A failure drops the previous day's list, so the error view
  // shows rather than that list under the new date.
  LaunchedEffect(day) { load(api, { loading = it }, day, { services = it }, { outsourced = it }, { loadError = it; if (it != null) services = null }) }
  // Pull-to-refresh sul giorno corrente: spinner in alto finché il get non risponde.
  var refreshTick by remember { mutableStateOf(0) }
  // `refreshTick` starts at 0, so on first composition this effect does nothing and the initial
  // load is left to the `day` effect; each pull bumps the key and relaunches it.
  LaunchedEffect(refreshTick) {
    if (refreshTick > 0) {
      // `refreshing` stays true for the whole suspended `load`, which keeps the pull indicator
      // visible until the request returns. A step to another day meanwhile drops its answer.
      refreshing = true
      val asked = day
      load(api, { loading = it }, asked, { if (day == asked) services = it }, { if (day == asked) outsourced = it }, { if (day == asked) loadError = it })
      refreshing = false
    }
  }
  // Ricarica quando cambia il token di reload esterno.
  var lastToken by remember { mutableStateOf(reloadToken) }
  // `lastToken` starts at the first token seen, so the first run skips loading and does not
  // duplicate the load the `day` effect already starts; only a later, different token reloads.
  // Keyed on `day` too, so a step to another day cancels a reload still running.
  LaunchedEffect(reloadToken, day) {
    if (reloadToken != lastToken) {
      lastToken = reloadToken
      load(api, { loading = it }, day, { services = it }, { outsourced = it }, { loadError = it })
    }
  }

  // The top inset pads the whole screen below the status bar; the bottom inset is added only to
  // the list's end padding so the last card can scroll above the navigation bar.
  val topPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
  val bottomPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

  Column(modifier = Modifier.fillMaxSize().background(BkColor.screen).padding(top = topPad)) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp)) {
      BkAppBar("Uscite di Oggi", onBack = onBack)

      // Stepper giorno.
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StepButton(Icons.Filled.ChevronLeft, "Giorno precedente") { day = day.minusDays(1) }
        Box(modifier = Modifier.background(BkColor.card, RoundedCornerShape(12.dp))
          .padding(horizontal = 10.dp, vertical = 6.dp)) {
          // The Italian pattern gives a full weekday, the day number and the full month; the first
          // letter is uppercased because Italian weekday names are lowercase.
          Text(
            text = day.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)).replaceFirstChar { it.uppercase() },
            style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold),
          )
        }
        StepButton(Icons.Filled.ChevronRight, "Giorno successivo") { day = day.plusDays(1) }
        // "Oggi" is shown only when another day is selected, and it is checked against the current
        // date on every recomposition; tapping it jumps back to today.
        if (day != LocalDate.now(SKIPPER_ROME_ZONE)) {
          Text(
            text = "Oggi",
            style = TextStyle(color = BkColor.azure, fontSize = 12.5.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier
              .background(BkColor.ghostBg, RoundedCornerShape(99.dp))
              .bkNoRippleClickable(onClick = { day = LocalDate.now(SKIPPER_ROME_ZONE) })
              .padding(horizontal = 10.dp, vertical = 6.dp),
          )
        }
        // The weighted spacer takes the leftover width, which keeps the stepper packed to the
        // left.
        Spacer(Modifier.weight(1f))
      }
    }
    HorizontalDivider(thickness = 1.dp, color = BkColor.line)

    // Copied into a local `val` so the null checks below can smart-cast; a delegated `var` cannot
    // be smart-cast.
    val loadedServices = services
    // The spinner covers only the first load; later loads for another day keep the previous list
    // on screen until new results replace it, or a failure drops it.
    if (loading && loadedServices == null) {
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = BkColor.azure) }
    } else if (loadedServices != null) {
      val pullState = rememberPullToRefreshState()
      PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { refreshTick++ },
        modifier = Modifier.fillMaxSize(),
        state = pullState,
        indicator = {
          PullToRefreshDefaults.Indicator(
            state = pullState,
            isRefreshing = refreshing,
            modifier = Modifier.align(Alignment.TopCenter),
            containerColor = BkColor.card,
            color = BkColor.azure,
          )
        },
      ) {
        // An empty result still sits inside the refresh box, so the user can pull again.
        if (loadedServices.isEmpty()) {
          // Scrollabile: il pull-to-refresh va innescabile anche a elenco vuoto.
          Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center) {
            BkEmptyState(Icons.Filled.Sailing, "Mare calmo", message = "Nessuna uscita in programma per questo giorno.")
          }
        } else {
          Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
              .padding(horizontal = 18.dp)
              .padding(top = 14.dp, bottom = 24.dp + bottomPad),
            verticalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            // Departures open only when they have a `departureKey`; externals open by `item.id`;
            // other kinds, and departures without a key, ignore the tap.
            loadedServices.forEach { item ->
              ServiceRow(api, item) {
                val departureKey = item.departureKey
                when {
                  item.kind == "departure" && departureKey != null -> onOpenDeparture(departureKey)
                  item.kind == "external" -> onOpenExternal(item.id)
                  else -> Unit
                }
              }
            }
            // Affidate fuori: tap → dettaglio esterna.
            if (outsourced.isNotEmpty()) {
              // The label carries the count of outsourced rows, for example "Affidate fuori · 3".
              BkLabel(if (outsourced.size == 1) "Affidate fuori · 1" else "Affidate fuori · ${outsourced.size}", modifier = Modifier.padding(top = 8.dp))
              outsourced.forEach { row ->
                BkCard(
                  Modifier.fillMaxWidth().bkNoRippleClickable(onClick = { onOpenExternal(row.id) }),
                  14.dp,
                ) {
                  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A row with no slot time shows "da definire" in the time column, so the title
                    // column still lines up.
                    Text(text = row.slotTime ?: "da definire", style = BkType.numberStyle(15.sp).copy(color = BkColor.azure2), maxLines = 1)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                      // The counterpart is appended after " · " only when it is non-null; the
                      // guest name is handled the same way on the second line.
                      Text(
                        text = row.title + (row.counterpart?.let { " · $it" } ?: ""), style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                      )
                      Text(
                        text = row.externalOperator + (row.guestName?.let { " · $it" } ?: ""), style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                      )
                    }
                    BkChip("Fuori", tone = BkChipTone.Neutral)
                  }
                }
              }
            }
          }
        }
      }
    } else {
      // Reached when no list is loaded and loading has finished, which means the first request or
      // the load of the day stepped to failed, so `loadError` holds that failure's message.
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        BkEmptyState(Icons.Filled.Sailing, "Impossibile caricare le uscite", message = loadError)
      }
    }
  }
}

/**
 * Raises the loading flag, fetches the services for `day`, and on success stores both lists and
 * clears the error. On an exception it stores the exception's message, or a fallback text when
 * there is none, and leaves the current lists as they are. The loading flag is lowered after
 * either path; a cancelled load ends at once.
 */
private suspend fun load(
  api: SkipperApi,
  setLoading: (Boolean) -> Unit,
  day: LocalDate,
  setServices: (List<BoatPlanningItem>?) -> Unit,
  setOutsourced: (List<OutsourcedRow>) -> Unit,
  setError: (String?) -> Unit,
) {
  setLoading(true)
  try {
    // ISO_LOCAL_DATE = "yyyy-MM-dd".
    val res = api.services(day.format(DateTimeFormatter.ISO_LOCAL_DATE))
    setServices(res.services)
    setOutsourced(res.outsourced)
    setError(null)
  } catch (e: CancellationException) {
    // Rethrown so that a load cancelled by a step to another day shows no error.
    throw e
  } catch (e: Exception) {
    // Because the lists are not touched here, a failure after an earlier success keeps the old
    // list visible instead of switching to the error view.
    setError(e.message ?: "Errore di caricamento.")
  }
  setLoading(false)
}

@Composable
private fun StepButton(icon: ImageVector, desc: String, onClick: () -> Unit) {
  // A 30dp rounded square with a 13dp icon; it is clipped before the click modifier so only the
  // rounded area reacts to taps.
  Box(
    modifier = Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(BkColor.ghostBg)
      .bkNoRippleClickable(onClick = onClick),
    contentAlignment = Alignment.Center,
  ) { Icon(icon, contentDescription = desc, modifier = Modifier.size(13.dp), tint = BkColor.ink) }
}

/** Riga servizio (uscita / esterna / noleggio): ora · titolo · barca/posti · cliente · [stato]. */
@Composable
private fun ServiceRow(api: SkipperApi, item: BoatPlanningItem, onClick: () -> Unit) {
  // The card gets its click from the caller; the routing of which kinds actually open something
  // lives in the screen's `onClick` lambda.
  BkCard(
    Modifier.fillMaxWidth().bkNoRippleClickable(onClick = onClick),
    14.dp,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      Text(text = item.slotTime ?: "—", style = BkType.numberStyle(15.sp).copy(color = BkColor.azure2))
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
          text = item.title, style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The guest is left out of the meta line because it gets its own contact row just below.
        val meta = serviceMetaLine(item, withGuest = false)
        if (meta.isNotEmpty()) Text(
          text = meta, style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        item.guestName?.takeIf { it.isNotEmpty() }?.let { name ->
          // Nome cliente con riga contatto.
          GuestContactRow(api, name, guestPhone = item.guestPhone, guestWaQuickUrl = item.guestWaQuickUrl, sourceBookingId = item.id) {
            // The name is styled as clickable only when `ClientSheetQuery.of` returns non-null for
            // the phone and name.
            GuestNameText(name, fontSize = 12.5f, clickable = ClientSheetQuery.of(item.guestPhone, null, name) != null)
          }
        }
      }
      // Only the four known statuses produce a chip; any other value, or null, shows nothing.
      serviceStatusChip(item.status)?.let { (label, tone) -> BkChip(label, tone = tone) }
      if (item.kind == "departure" || item.kind == "external") { // tappabili → freccia disclosure
        // The zero-width spacer adds one more 12dp gap from the row's `spacedBy`, which pushes the
        // chevron further from the chip.
        Spacer(Modifier.width(0.dp))
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(13.dp), tint = BkColor.faint)
      }
    }
  }
}
