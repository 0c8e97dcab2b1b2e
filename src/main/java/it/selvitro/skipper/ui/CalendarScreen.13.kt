/*
 * Renders the home block for today's outings. It shows a header with today's count and a link to
 * the calendar, one card per outing, the day's note box when there is a note, and a spinner or
 * error text while no data is available. Calendar data comes from a state holder built from the
 * api. It loads once when first shown and reloads when reloadToken changes or after a note action.
 * Note actions run on this composable's coroutine scope, call onMutated before reloading, and
 * report failures through a local toast.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.BkChipTone
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

@Composable
fun HomeTodayOutings(
    api: SkipperApi,
    reloadToken: Int,
    onOpenOuting: (CalendarOuting) -> Unit,
    onOpenCalendar: () -> Unit,
    onNewOuting: (definiteId: String?) -> Unit,
    onMutated: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Note actions launch on this scope, so their coroutines are tied to this composable's
    // lifetime in the composition.
    val scope = rememberCoroutineScope()

    val state = rememberCalendarState(api)
    var showNote by remember { mutableStateOf(false) }
    // Toast mostrato dopo le azioni sulla nota del giorno.
    var toast by remember { mutableStateOf<BkToastData?>(null) }

    // Keyed on Unit, so the load runs once when the composable enters the composition and not on
    // recomposition; later refreshes come from reloadToken or note actions.
    LaunchedEffect(Unit) { state.load() }

    // Segue `reloadToken` per ricaricare la vista quando cambia.
    FollowReloadToken(state, reloadToken)

    // Titolo col conteggio delle uscite di oggi; senza conteggio mentre carica.
    val current = state.current
    // n is null only while current is null, so the title drops the count until data exists. For
    // example, 3 outings give "Oggi in mare · 3 uscite", while exactly 1 uses the singular form.
    val title = when (val n = current?.outingsOn(current.today)?.size) {
        null -> "Oggi in mare"
        0    -> "Oggi in mare · nessuna uscita"
        1    -> "Oggi in mare · 1 uscita"
        else -> "Oggi in mare · $n uscite"
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title the leftover width so the link stays at the end, and a
            // long title is cut with an ellipsis on one line.
            Text(
                title.uppercase(),
                modifier = Modifier.weight(1f),
                style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.61.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The minimum height of 36dp makes the link's tap area taller than its text.
            Row(
                Modifier
                    .heightIn(min = 36.dp)
                    .calTap(onClick = onOpenCalendar)
                    .testTag("home-see-calendar"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "Vedi calendario",
                    style = TextStyle(color = BkColor.azure, fontSize = 12.5.sp, fontWeight = FontWeight.Bold),
                )
                // The chevron has no content description, so accessibility services read only the
                // "Vedi calendario" text.
                Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), tint = BkColor.azure)
            }
        }

        if (current != null) {
            val day = current.today
            // Each card is keyed by outing id, so remembered state inside a card follows its
            // outing if today's list changes order or size.
            current.outingsOn(day).forEach { ob ->
                key(ob.id) {
                    // Remembering on onOpenOuting and ob reuses the same lambda across
                    // recompositions until either changes, so the card is not handed a new
                    // callback each time.
                    val onTap = remember(onOpenOuting, ob) { { onOpenOuting(ob) } }
                    CalendarOutingCard(
                        api,
                        ob,
                        onTap,
                    )
                }
            }
            // The day entry is read separately from the outings because only its note decides
            // whether the free box appears.
            val d = current.day(day)
            // La casella libera compare solo se il giorno ha una nota.
            if (d.note != null) {
                CalendarFreeBox(
                    d, false, showNote,
                    {},
                    {
                        // Steps run in order: api call, onMutated, then reload. If the call
                        // throws, neither onMutated nor reload runs and only the toast appears.
                        scope.launch {
                            try {
                                api.deleteCalendarNote(day)
                                onMutated()
                                state.reload()
                            } catch (e: Throwable) {
                                toast = BkToastData("Impossibile eliminare la nota", tone = BkChipTone.Danger)
                            }
                        }
                    },
                    {
                        scope.launch {
                            try {
                                // This writes an empty string as the day's note through upsert,
                                // with the same order and failure handling as the delete action.
                                api.upsertCalendarNote(day, "")
                                onMutated()
                                state.reload()
                            } catch (e: Throwable) {
                                toast = BkToastData("Impossibile eliminare la nota", tone = BkChipTone.Danger)
                            }
                        }
                    },
                    false,
                )
            }
        } else {
            // Mai mostrare "nessuna uscita" mentre non sappiamo: o stiamo
            // caricando (spinner) o è fallito (errore).
            when {
                // The elvis gives Text a non-null String, because state.error is another object's
                // property and is not smart-cast after the null check.
                state.error != null -> Text(
                    state.error ?: "",
                    modifier = Modifier.padding(horizontal = 6.dp),
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                )
                else -> Box(Modifier.fillMaxWidth().heightIn(min = 90.dp), Alignment.Center) {
                    // The box is at least 90dp tall, so the spinner keeps some room before data
                    // arrives.
                    CircularProgressIndicator(color = BkColor.azure)
                }
            }
        }

        // Dismissing the toast sets it back to null, which removes it from the column on the next
        // recomposition.
        toast?.let { td ->
            BkToast(td, { toast = null }, Modifier.fillMaxWidth())
        }
    }
}
