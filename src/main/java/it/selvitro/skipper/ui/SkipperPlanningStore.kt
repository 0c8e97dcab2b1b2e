/*
 * Holds the Compose-observable planning state for one selected day and drives date navigation,
 * loading and boat reassignment through SkipperApi. goTo changes the date and launches load, which
 * shows any cached day at once, refreshes it from the API, then fetches weather and prefetches the
 * neighbouring days into the same caches. move edits the day locally first and keeps the prior day
 * in pendingSnapshot so a failed call can restore it, while decide confirms or declines a charter
 * and reloads. All asynchronous work runs in the supplied scope.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.skipper.data.BoatPlanningItem
import it.selvitro.skipper.data.PlanningDayResponse
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperApiException
import it.selvitro.skipper.data.WeatherDay
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Giorno corrente, navigazione data, cache date e
// spostamento barche ottimistico con rollback + messaggi italiani.
class SkipperPlanningStore(
    internal val api: SkipperApi,
    private val scope: CoroutineScope,
    private val onMutated: () -> Unit,
    /** Feedback dell'esito di un'operazione (successo/fallimento). */
    private val onFeedback: (success: Boolean) -> Unit = {},
    initialDate: LocalDate = LocalDate.now(SKIPPER_ROME_ZONE),
) {
    // Changes only through goTo, and load reads it when a response arrives, so a later goTo
    // decides which results are displayed.
    var date: LocalDate by mutableStateOf(initialDate)
        private set
    var day: PlanningDayResponse? by mutableStateOf(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
    var notice: String? by mutableStateOf(null)
    var weather: WeatherDay? by mutableStateOf(null)
        private set

    // Keyed by yyyy-MM-dd strings from key(); planning entries are removed only by invalidate, and
    // weather entries never are.
    private val cache = HashMap<String, PlanningDayResponse>()
    private val weatherCache = HashMap<String, WeatherDay>()
    // Day as it was before an optimistic move; set only while an assignBoat call is pending or
    // being handled.
    private var pendingSnapshot: PlanningDayResponse? = null

    private fun key(d: LocalDate): String = d.format(DateTimeFormatter.ISO_LOCAL_DATE)

    fun goTo(newDate: LocalDate) {
        if (newDate == date) return
        date = newDate
        scope.launch { load() }
    }

    fun invalidate(all: Boolean = false) {
        if (all) cache.clear() else cache.remove(key(date))
    }

    suspend fun load() {
        val k = key(date)
        val cached = cache[k]
        // A cache hit is shown without the loading flag, but the API is still queried so the day
        // gets refreshed.
        if (cached != null) {
            day = cached
            weather = weatherCache[k]
            loading = false
        } else {
            loading = true
            // The previous date's weather is not kept for a day whose weather does not arrive.
            weather = weatherCache[k]
        }
        try {
            val response = api.planning(k)
            cache[k] = response
            // If the date changed while awaiting, the response is cached but not shown, so an
            // older request cannot overwrite the newer day.
            if (key(date) == k) {
                day = response
                error = null
            }
        } catch (error: Exception) {
            // An error is surfaced only when nothing is cached for the day; otherwise the cached
            // copy stays visible. Without a copy the previous date's grid is dropped too.
            if (cache[k] == null) {
                this.error = error.message ?: "Errore di caricamento."
                if (key(date) == k) day = null
            }
        }
        // Meteo in un secondo momento: mai blocca la griglia.
        val fetchedWeather = runCatching { api.weather(k) }.getOrNull()
        if (fetchedWeather != null) {
            weatherCache[k] = fetchedWeather
            if (key(date) == k) weather = fetchedWeather
        }
        loading = false
        // Prefetch giorni adiacenti in parallelo.
        listOf(1L, -1L).forEach { delta ->
            val adjacent = key(date.plusDays(delta))
            if (cache[adjacent] == null) {
                scope.launch {
                    val planningDay = runCatching { api.planning(adjacent) }.getOrNull()
                    if (planningDay != null) cache[adjacent] = planningDay
                    val adjacentWeather = runCatching { api.weather(adjacent) }.getOrNull()
                    if (adjacentWeather != null) weatherCache[adjacent] = adjacentWeather
                }
            }
        }
    }

    fun move(item: BoatPlanningItem, toBoatId: String) {
        val current = day ?: return
        // Blocks are never moved, and a move to the same boat does nothing.
        if (item.kind == "block" || item.boatId == toBoatId) return
        pendingSnapshot = current
        // Drops the cached day so the next load refetches rather than reusing the pre-move copy.
        invalidate()
        val updatedItems = current.items.map { candidate ->
            if (candidate.id == item.id) candidate.copy(boatId = toBoatId) else candidate
        }
        // unassignedCount is recounted from the edited list, e.g. assigning one of 3 unassigned
        // items gives 2.
        day = current.copy(
            items = updatedItems,
            unassignedCount = updatedItems.count { it.boatId == null },
        )
        // Departures use departureKey, falling back to id when it is null; other kinds always use
        // id.
        val itemId = if (item.kind == "departure") item.departureKey ?: item.id else item.id
        scope.launch {
            try {
                api.assignBoat(item.kind, itemId, toBoatId, item.boatId)
                pendingSnapshot = null
                onFeedback(true)
                onMutated()
            } catch (e: SkipperApiException.Validation) {
                day = pendingSnapshot
                pendingSnapshot = null
                onFeedback(false)
                notice = e.message
            } catch (e: SkipperApiException.Server) {
                // 423 restores the snapshot, shows the server text or a default notice and
                // reloads; 409 keeps the local edit and reloads so the server copy replaces it;
                // other codes restore and set error. The snapshot is cleared afterwards in every
                // case.
                when (e.code) {
                    423 -> {
                        day = pendingSnapshot
                        onFeedback(false)
                        notice = e.payloadText ?: "Questa prenotazione non si può spostare."
                        load()
                    }
                    409 -> {
                        load()
                    }
                    else -> {
                        day = pendingSnapshot
                        error = e.message
                    }
                }
                pendingSnapshot = null
            } catch (e: Exception) {
                day = pendingSnapshot
                pendingSnapshot = null
                error = e.message ?: "Errore di rete."
            }
        }
    }

    fun decide(item: BoatPlanningItem, confirm: Boolean) {
        scope.launch {
            try {
                if (confirm) api.confirmCharter(item.id) else api.declineCharter(item.id)
                onFeedback(true)
                notice = if (confirm) "Richiesta confermata." else "Richiesta rifiutata."
                load()
                onMutated()
            } catch (e: Exception) {
                error = e.message ?: "Operazione non riuscita."
            }
        }
    }
}
