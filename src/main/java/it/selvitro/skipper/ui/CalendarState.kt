/*
 * Holds the Compose-observable state of the calendar view and loads each month's data through
 * CalendarCache, which calls SkipperApi.calendar when it has to reach the server. goMonth and
 * select change the month or boat filter first and then call load. load shows a cached month
 * unless forced, and otherwise fetches it. A sequence counter drops results from requests that a
 * newer call has overtaken. shownKey records which month and filter the shown data belongs to, so
 * a failed load keeps old data only when it still matches the view.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.queryValue
import java.util.concurrent.CancellationException

/**
 * Stato della vista calendario: mese mostrato, giorno selezionato, filtro barche, dati del mese,
 * caricamento ed errore. I dati passano da [CalendarCache]; questo tiene il mese mostrato e come
 * ottenerlo.
 */
internal class CalendarState(
  val api: SkipperApi,
  private val today: String,
  private val cache: CalendarCache,
  /** Giorno col quale aprire la vista; null apre su oggi. */
  initialDay: String? = null,
) {
  /**
   * Takes the first seven characters of the opening day, which is its YYYY-MM part.
   */
  var month by mutableStateOf((initialDay ?: today).take(7)) // YYYY-MM
    private set
  var selection by mutableStateOf<BoatSelection>(BoatSelection.All)
    private set
  var selectedDay by mutableStateOf(initialDay ?: today) // YYYY-MM-DD
  var current by mutableStateOf<CalendarMonthResponse?>(null)
    private set
  var loading by mutableStateOf(false)
    private set
  var error by mutableStateOf<String?>(null)
    private set

  /** Marcatore impostato e letto dall'esterno. */
  var ownMutation = false

  /** Richiesta corrente: una risposta lenta della navigazione già via non deve sovrascrivere. */
  private var seq = 0
  /**
   * Key of the data now in current, or null when nothing is shown.
   */
  private var shownKey: String? = null

  /**
   * Includes the filter's query value, so the same month under another boat filter counts as
   * different data.
   */
  private fun key() = "$month|${selection.queryValue()}"

  /**
   * Mostra il mese richiesto: dalla cache se c'è e non si forza, altrimenti tramite la cache dal
   * server. Una risposta superata da una richiesta più recente viene scartata e lascia a quella lo
   * stato di caricamento.
   */
  suspend fun load(force: Boolean = false) {
    val k = key()
    val cached = cache.get(month, selection)
    // Incremented even on a cache hit, so a fetch still in flight sees a newer seq and discards
    // its result.
    val mySeq = ++seq
    if (!force && cached != null) {
      loading = false
      current = cached
      shownKey = k
      error = null
      return
    }
    loading = true
    error = null
    val mm = month
    val sel = selection
    try {
      val m = cache.fetch(mm, sel, force) { api.calendar(mm, sel) }
      // A later load has started since this one, so its result is dropped and the loading flag is
      // left to that newer call.
      if (mySeq != seq) return
      current = m
      shownKey = k
    } catch (e: CancellationException) {
      throw e // la struttura decide: mai inghiottirlo
    } catch (e: Exception) {
      if (mySeq != seq) return
      // Mese cambiato sotto gli occhi: i dati di prima non sono di questa vista.
      if (shownKey != k) {
        current = null
        shownKey = null
      }
      error = e.message ?: "Connessione assente. Riprova."
    }
    // Only the call that is still the latest reaches this point, because overtaken calls returned
    // earlier.
    loading = false
  }

  suspend fun goMonth(delta: Int) {
    month = CalendarText.shiftMonth(month, delta)
    // Lands on today in the current month, and on the first day in any other month.
    selectedDay = if (month == today.take(7)) today else "$month-01"
    load()
  }

  suspend fun select(s: BoatSelection) {
    selection = s
    load()
  }

  /** Svuota la cache del calendario. */
  fun invalidate() {
    cache.clear()
  }

  /** L'id della barca filtrata se il filtro è una barca sola; altrimenti null. */
  fun getSelectedBoatId(): String? = (selection as? BoatSelection.Boats)?.ids?.singleOrNull()

}
