/*
 * Groups the home screen's navigation and event callbacks into one object, so screens can call
 * them without knowing where they lead. The first twelve must be given in order, and the rest
 * default to doing nothing.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CalendarOuting

/** Callback di navigazione della home. [NONE] = tutti no-op. */
internal class HomeActions(
    val onOpenAddCharter: () -> Unit,
    val onOpenToday: () -> Unit,
    val onOpenRequests: () -> Unit,
    val onOpenPlanning: () -> Unit,
    val onOpenFleet: () -> Unit,
    val onOpenWeather: () -> Unit,
    val onOpenFuel: () -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenDepartures: () -> Unit,
    val onOpenDeparture: (String) -> Unit,
    val onOpenBoatEdit: (String) -> Unit,
    val onLogout: () -> Unit,
    // Extra, ognuno con default no-op.
    val onOpenExtNew: () -> Unit = {},
    val onOpenAccounting: () -> Unit = {},
    // Dettaglio charter esterno.
    val onOpenExternal: (String) -> Unit = {}, val onOpenCounterparts: () -> Unit = {},
    // Prefill di un nuovo charter esterno.
    val onNewExternal: (ExtPrefill) -> Unit = {},
    val onNewCharterPrefilled: (CharterPrefill) -> Unit = {},
    val onOpenOuting: (CalendarOuting) -> Unit = {},
    val onMutated: () -> Unit = {},
    /** Messaggi. */
    val onOpenMessages: () -> Unit = {},
    /** Prenotazioni dirette. */
    val onOpenDirectBooking: () -> Unit = {},
    /** Scheda di un giorno del calendario. */
    val onOpenCalendarDay: (String) -> Unit = {},
) {
    companion object {
        /**
         * Only the twelve required slots are filled here, by position, with empty lambdas. The
         * slots for onOpenDeparture and onOpenBoatEdit take a String, and {} still fits them
         * because a one-parameter lambda may leave its implicit it unused.
         */
        val NONE = HomeActions({}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
    }
}
