/*
 * Caches monthly calendar responses per month and boat selection, and lets concurrent loads of the
 * same key share one request. Every public call but clear first runs sync, which resets both maps
 * and bumps generation when the token differs from the last value seen. fetch stores its result
 * only if no reset happened while it was loading.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.queryValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Cache delle griglie mensili per (mese, barca), con una sola richiesta in corso per chiave.
 *
 * Quando il valore di [token] cambia, la cache si svuota e la generation avanza: il risultato di un
 * fetch partito prima del reset viene restituito al chiamante ma non entra in cache.
 */
class CalendarCache(private val token: () -> Int = { 0 }) {
    private val entries = mutableMapOf<String, CalendarMonthResponse>()
    private val inflight = mutableMapOf<String, CompletableDeferred<CalendarMonthResponse>>()
    private var seen = token()
    // Incremented by every reset, whether from a token change or from clear; fetch compares it
    // before and after loading to spot stale results.
    private var generation = 0

    private fun key(month: String, sel: BoatSelection): String = "$month|${sel.queryValue()}"

    // Svuota la cache e avanza la generation quando il token cambia.
    private fun sync() {
        val cur = token()
        if (cur != seen) {
            seen = cur
            generation++
            entries.clear()
            inflight.clear()
        }
    }

    fun get(month: String, sel: BoatSelection): CalendarMonthResponse? {
        sync()
        return entries[key(month, sel)]
    }

    fun put(r: CalendarMonthResponse, sel: BoatSelection) {
        sync()
        entries[key(r.month, sel)] = r
    }

    /**
     * Carica il mese con [load] e lo mette in cache. Se non [force], riusa una richiesta già in corso
     * per la stessa chiave. Se nel frattempo la cache è stata resettata (`generation`), il risultato
     * vale solo per chi l'ha chiesto.
     */
    suspend fun fetch(
        month: String,
        sel: BoatSelection,
        force: Boolean,
        load: suspend () -> CalendarMonthResponse,
    ): CalendarMonthResponse {
        sync()
        val k = key(month, sel)
        if (!force) {
            // A waiter gets the running load's result or its exception. A CancellationException,
            // from a cancelled loader or from this caller, falls through to a fresh load only if
            // this caller is still active.
            inflight[k]?.let { existing ->
                try {
                    return existing.await()
                } catch (e: CancellationException) {
                    // attesa annullata: se il chiamante è ancora attivo, carica in proprio
                    currentCoroutineContext().ensureActive()
                }
            }
        }
        val gen = generation
        val d = CompletableDeferred<CalendarMonthResponse>()
        // This overwrites any running entry, so a forced fetch becomes the one that later callers
        // join.
        inflight[k] = d
        try {
            val r = load()
            d.complete(r)
            // The token is read again because it may have changed while load was suspended.
            sync()
            if (gen == generation) entries[k] = r
            // gen diversa: cache resettata durante il fetch, il risultato non viene salvato
            return r
        } catch (t: Throwable) {
            d.completeExceptionally(t)
            throw t
        } finally {
            // The identity check keeps a newer deferred, registered by a forced fetch or after a
            // reset, from being removed.
            if (inflight[k] === d) inflight.remove(k)
        }
    }

    fun clear() {
        // Bumping generation also stops fetches that are already running from writing their
        // results back.
        generation++
        entries.clear()
        inflight.clear()
    }
}
