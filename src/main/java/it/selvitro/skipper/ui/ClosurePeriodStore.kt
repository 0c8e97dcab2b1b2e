/*
 * Holds the Compose state behind a closure-period screen and drives it against SkipperApi. open
 * builds the boat list, shortcuts, closure list and the initial form. After that, every form
 * change rewrites form and calls refresh, which starts a delayed preview fetch on the supplied
 * scope. A shared seq counter lets only the newest refresh write its results. submit and reopen
 * both pass through run, which toggles busy, posts toast or actionError and refreshes again. The
 * editing methods do nothing until open has set a non-null form.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.ClosureBoat
import it.selvitro.skipper.data.ClosureItem
import it.selvitro.skipper.data.ClosureMonth
import it.selvitro.skipper.data.ClosureNotice
import it.selvitro.skipper.data.ClosureShortcut
import it.selvitro.skipper.data.ClosuresMutation
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * State for choosing a closure period. Loads boats and the default period on
 * [open]; selection and date changes fetch a debounced preview; [submit]
 * closes the boats and reports the result in [toast].
 */
class ClosurePeriodStore(
    private val api: SkipperApi,
    private val scope: CoroutineScope,
    private val preselectedBoatId: String?,
    private val onHaptic: (Boolean) -> Unit = {},
) {
    var boats by mutableStateOf<List<ClosureBoat>>(emptyList())
        private set
    var form by mutableStateOf<ClosureFormState?>(null)
        private set
    var shortcuts by mutableStateOf<List<ClosureShortcut>>(emptyList())
        private set
    var closures by mutableStateOf<List<ClosureItem>>(emptyList())
        private set
    // Days the previewed period would add; null whenever no preview result is current, and passed
    // to the form's canSubmit check.
    var newDays by mutableStateOf<Int?>(null)
        private set
    var months by mutableStateOf<List<ClosureMonth>>(emptyList())
        private set
    var notice by mutableStateOf<ClosureNotice?>(null)
        private set
    var loadingPreview by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var actionError by mutableStateOf<String?>(null)
        private set
    // Unlike the other fields, its setter is public, so callers can also assign or clear it.
    var toast by mutableStateOf<BkToastData?>(null)

    // Becomes true only once open has built the form.
    val ready: Boolean get() = form != null
    val canSubmit: Boolean
        get() = form?.let { !busy && !loadingPreview && it.canSubmit(newDays) } ?: false

    // Generation counter: each refresh takes the next value, and a job whose captured id no longer
    // equals seq discards its result.
    private var seq = 0
    private var previewJob: Job? = null

    /** User-facing text for a failed call; offline errors get the generic message. */
    private fun message(e: Throwable): String {
        if (e is SkipperApiException.Offline) return "Connessione non riuscita. Riprova tra un attimo."
        return e.message ?: "Connessione non riuscita. Riprova tra un attimo."
    }

    suspend fun open() {
        error = null
        val all = runCatching { api.closures(BoatSelection.All) }
        // With a preselected boat, also fetch its own summary; it takes
        // precedence over the fleet one.
        val scoped = preselectedBoatId?.let { id ->
            runCatching { api.closures(BoatSelection.Boats(listOf(id))) }.getOrNull()
        }
        // If the scoped fetch failed but the fleet fetch worked, the screen falls back to the
        // fleet summary.
        val summary = scoped ?: all.getOrNull()
        if (summary == null) {
            // Only the fleet call's exception is reported, because summary is null only when that
            // call failed as well.
            error = all.exceptionOrNull()?.let { message(it) } ?: "Connessione non riuscita. Riprova tra un attimo."
            return
        }
        // distinctBy keeps the first occurrence, so a boat returned by both calls keeps its fleet
        // entry.
        val allBoats = (all.getOrNull()?.boats.orEmpty() + scoped?.boats.orEmpty())
            .distinctBy { it.id }
        boats = allBoats
        shortcuts = summary.shortcuts
        closures = summary.closures

        // Preselected boat wins, else the sole boat, else the whole fleet.
        val defaultSelection = when {
            preselectedBoatId != null -> BoatSelection.Boats(listOf(preselectedBoatId))
            // Example: a fleet of exactly one boat with id "A" and no preselection starts on
            // Boats(["A"]).
            allBoats.size == 1 -> BoatSelection.Boats(listOf(allBoats[0].id))
            else -> BoatSelection.All
        }
        form = ClosureFormState(
            summary.today,
            from = summary.today,
            to = null,
            selection = defaultSelection,
        )
        // The scoped fetch failed: reload the closures for the preselected boat.
        if (scoped == null && preselectedBoatId != null) refresh()
    }

    fun select(selection: BoatSelection) {
        // Skips the refetch before open has finished and when the selection is unchanged by
        // equals.
        if (form == null || form?.selection == selection) return
        form = form?.copy(selection = selection)
        refresh()
    }

    fun setFrom(day: String) {
        // Before open, copy yields null and refresh returns immediately.
        form = form?.copy(from = day)
        refresh()
    }

    fun setTo(day: String) {
        form = form?.copy(to = day)
        refresh()
    }

    // The shortcut is applied by ClosureFormState itself, which may change both dates at once.
    fun apply(shortcut: ClosureShortcut) {
        form = form?.apply(shortcut)
        refresh()
    }

    /** Debounced (300ms) in-range preview; the seq token discards superseded results. */
    fun refresh() {
        val current = form ?: return
        // Example: two calls 100 ms apart take ids 1 and 2; job 1 is cancelled, and even if it
        // resumed, 1 != seq stops it.
        val id = ++seq
        previewJob?.cancel()
        // Clears the previous preview first, so stale figures never show beside the new dates.
        newDays = null
        months = emptyList()
        notice = null
        val range = current.range
        if (range != null) {
            loadingPreview = true
            previewJob = scope.launch {
                delay(300)
                if (id != seq) return@launch // superseded
                try {
                    val summary = api.closures(
                        current.selection,
                        range.first,
                        range.second,
                    )
                    // Checked again after the network call, because a newer refresh may have
                    // started while it was running.
                    if (id != seq) return@launch
                    error = null
                    closures = summary.closures
                    newDays = summary.newDays
                    months = summary.months
                    notice = summary.notice
                } catch (cause: CancellationException) {
                    throw cause // let the scope unwind properly
                } catch (cause: Exception) {
                    if (id != seq) return@launch
                    error = message(cause)
                }
                loadingPreview = false
            }
            return
        }
        // Without a range no preview runs, so the loading flag is dropped here.
        loadingPreview = false
        // Without a To date only the closure list is reloaded for the selection.
        if (current.to == null) {
            previewJob = scope.launch {
                val summary = runCatching { api.closures(current.selection) }
                    .getOrNull() ?: return@launch
                // Failures on this path are ignored: runCatching yields null, and neither error
                // nor the list is changed.
                if (id == seq) closures = summary.closures
            }
        }
    }

    suspend fun submit(): Boolean {
        val current = form ?: return false
        val range = current.range ?: return false
        // This check repeats the busy, loading and newDays conditions of canSubmit.
        if (!canSubmit) return false
        return run { api.closeBoats(current.selection, range.first, range.second) }
    }

    suspend fun reopen(closure: ClosureItem): Boolean {
        if (busy) return false
        // Reopens exactly the closure's own boat and dates, whatever the form currently selects.
        return run { api.reopenBoats(BoatSelection.Boats(listOf(closure.boatId)), closure.from, closure.to) }
    }

    // Shared by submit and reopen: busy stays true for the whole call, and finally resets it even
    // on cancellation.
    private suspend fun run(action: suspend () -> ClosuresMutation): Boolean {
        busy = true
        actionError = null
        try {
            val next = action()
            toast = BkToastData(next.message, BkChipTone.Ok)
            closures = next.closures
            // Clear the To date so the next period starts fresh, then reload.
            form = form?.copy(to = null)
            // refresh bumps seq, so a preview launched before the mutation cannot overwrite the
            // closures just returned.
            refresh()
            onHaptic(true)
            return true
        } catch (cause: CancellationException) {
            // Rethrown so that cancellation is not shown as an action error or signalled as a
            // failed haptic.
            throw cause
        } catch (cause: Exception) {
            actionError = message(cause)
            onHaptic(false)
            return false
        } finally {
            busy = false
        }
    }
}
