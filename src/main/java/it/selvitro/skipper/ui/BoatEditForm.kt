/*
 * Converts boat data between the server's detail and route shapes and the editable form, where
 * numbers are held as text and missing values become empty strings or defaults, while saving a
 * route trims its text and turns empty optional fields into null. Time slots are built from the
 * boat's formats, checked one at a time so that the first broken slot blocks saving, and then
 * reduced to a format-to-window map. That map is both the payload sent to the server and the basis
 * for change detection, so two slot lists count as equal when their trimmed maps match. If a
 * format appears twice, the later slot wins. Labels come from fixed lookup lists, and the net
 * price falls back to half day for any format other than full_day or sunset.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatDetail
import it.selvitro.skipper.data.BoatFormat
import it.selvitro.skipper.data.BoatRouteDto
import it.selvitro.skipper.data.CharterSlotWindow

/**
 * Logica della scheda barca: conversioni tra il dettaglio del server e il
 * modulo, validazione delle fasce orarie e costruzione della patch degli slot.
 */

/** Località selezionabili: slug → etichetta. */
val BOAT_LOCATIONS = listOf(
    "sorrento" to "Sorrento", "capri" to "Capri", "positano" to "Positano",
    "amalfi" to "Amalfi", "napoli" to "Napoli", "ischia" to "Ischia",
    "castellammare" to "Castellammare",
)

/** Categorie selezionabili: id → etichetta. */
val BOAT_CATEGORIES = listOf(
    "sailboat" to "Barca a vela", "motorboat" to "Gozzo / motoscafo",
    "rib" to "Gommone", "yacht" to "Yacht",
    "catamaran" to "Catamarano", "tour" to "Tour & escursioni",
)

/**
 * Linear lookup over the fixed list; a null or unknown slug gives null, so callers must supply
 * their own fallback text.
 */
fun boatLocationLabel(slug: String?) = BOAT_LOCATIONS.find { it.first == slug }?.second
fun boatCategoryLabel(id: String?) = BOAT_CATEGORIES.find { it.first == id }?.second

/** Stato della barca in italiano; qualsiasi valore sconosciuto vale come bozza. */
fun boatStatusLabel(status: String?) = when (status) {
    "published" -> "Pubblicata"; "pending_review" -> "In revisione"; else -> "Bozza"
}

/**
 * Da una rotta del modulo al DTO del server: i testi vengono ripuliti e i
 * campi facoltativi vuoti diventano `null`.
 */
internal fun RouteForm.toDto(): BoatRouteDto = BoatRouteDto(
    destination = destination.trim(),
    from = from.trim().ifEmpty { null },
    duration = duration.trim().ifEmpty { null },
    netPrice = parseDecimalInput(netPrice),
    nm = parseDecimalInput(nm),
    fuelEst = fuelEst,
    highlights = highlights.trim().ifEmpty { null },
    itinerary = itinerary.trim().ifEmpty { null },
    dayPlan = dayPlan.trim().ifEmpty { null },
)

/**
 * Da un dettaglio barca al modulo. I numeri tornano a testo perché il campo è
 * di testo; senza dettaglio si parte da un modulo vuoto.
 */
fun boatFormFrom(detail: BoatDetail?): BoatForm {
    // A missing detail yields the form's own defaults, which serve as the starting point for a new
    // boat.
    if (detail == null) return BoatForm()
    // Flags count a null as true (fuelIncluded != false), and booking mode defaults to "private",
    // so an incomplete server record still opens with these choices set.
    return BoatForm(
        name = detail.name ?: "",
        maxGuests = intInputText(detail.maxGuests),
        category = detail.category,
        model = detail.model ?: "",
        year = intInputText(detail.year),
        lengthM = decimalInputText(detail.lengthM),
        cabins = intInputText(detail.cabins),
        bathrooms = intInputText(detail.bathrooms),
        speedKnots = intInputText(detail.speedKnots),
        fuelIncluded = detail.fuelIncluded != false,
        weatherRefund = detail.weatherRefund != false,
        departurePort = detail.departurePort ?: "",
        locationSlug = detail.locationSlug,
        description = detail.description ?: "",
        images = detail.images ?: emptyList(),
        icalUrl = detail.icalUrl ?: "",
        netFullDay = decimalInputText(detail.netPriceFullDay),
        netHalfDay = decimalInputText(detail.netPriceHalfDay),
        netSunset = decimalInputText(detail.netPriceSunset),
        registrationNumber = detail.registrationNumber ?: "",
        maxPaxCertified = intInputText(detail.maxPaxCertified),
        insurancePolicyNumber = detail.insurancePolicyNumber ?: "",
        insuranceExpiry = detail.insuranceExpiry,
        cancellationFreeHours = intInputText(detail.cancellationFreeHours),
        cancellationFeePercent = intInputText(detail.cancellationFeePercent),
        securityDeposit = decimalInputText(detail.securityDeposit),
        includedItems = detail.includedItems ?: emptyList(),
        routes = (detail.routes ?: emptyList()).map { it.toForm() },
        bookingMode = detail.bookingMode ?: "private",
        netPricePerSeat = decimalInputText(detail.netPricePerSeat),
        minSeatsPerBooking = intInputText(detail.minSeatsPerBooking),
    )
}

/**
 * Reverses toDto, turning missing texts into empty strings, while fuelEst passes through unchanged
 * in both directions.
 */
private fun BoatRouteDto.toForm() = RouteForm(
    destination = destination ?: "",
    from = from ?: "",
    duration = duration ?: "",
    netPrice = decimalInputText(netPrice),
    nm = decimalInputText(nm),
    highlights = highlights ?: "",
    itinerary = itinerary ?: "",
    dayPlan = dayPlan ?: "",
    fuelEst = fuelEst,
)

/** Un intero non negativo, oppure `null` se il testo è vuoto o non valido. */
fun parseIntInput(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it >= 0 }
/**
 * Paired with parseIntInput above: 12 shows as "12" and null as an empty field, and re-parsing "
 * 12 " gives 12 while "-3" gives null.
 */
fun intInputText(value: Int?): String = value?.toString() ?: ""

/**
 * Anchored, so the whole text must match: "9:00" and "09:00" pass, while "09:0" and "9h00" do not.
 */
private val HHMM = Regex("""^\d{1,2}:\d{2}$""")

/** Le fasce orarie della barca, per il modulo. */
fun slotFormsFrom(formats: List<BoatFormat>) = formats.map { SlotForm(it.format, it.label, it.start, it.end) }

/** L'errore che stoppa il salvataggio, oppure `null` se l'orario è a posto. */
fun slotWindowError(slot: SlotForm): String? {
    // The raw, untrimmed text is matched here, so leading or trailing spaces fail this check.
    if (!HHMM.matches(slot.start) || !HHMM.matches(slot.end)) {
        return "${slot.label}: le ore si scrivono come 09:00."
    }
    // Range checking happens in minutesOfHhmm, so "25:00" passes the regex but becomes null here.
    val end = minutesOfHhmm(slot.end)
    val start = minutesOfHhmm(slot.start)
    // Ore o minuti fuori scala (es. 25:00) passano la regex ma non sono orari validi.
    if (end == null || start == null) {
        return "${slot.label}: le ore si scrivono come 09:00."
    }
    // Equal times and windows that cross midnight are both rejected: "22:00" to "01:00" gives 60
    // <= 1320.
    if (end <= start) {
        return "${slot.label}: la fine deve venire dopo l'inizio."
    }
    return null
}

/** Minuti dalla mezzanotte per un orario `HH:MM`, o `null` se non valido. */
fun minutesOfHhmm(text: String): Int? {
    // Trims before matching, unlike slotWindowError; because the regex is anchored, find accepts
    // only a whole-string match.
    val m = HHMM.find(text.trim())?.value ?: return null
    // The return inside the lambda leaves minutesOfHhmm itself with null, and the regex has
    // already guaranteed two numeric parts.
    val (h, min) = m.split(":").map { it.toIntOrNull() ?: return null }
    // "09:30" gives 9*60+30 = 570, "7:05" gives 425, and "23:60" gives null.
    return if (h in 0..23 && min in 0..59) h * 60 + min else null
}

/** Il primo errore tra le fasce, o `null`: nessun salvataggio se una è rotta. */
fun slotsError(slots: List<SlotForm>): String? = slots.firstNotNullOfOrNull(::slotWindowError)

/** Mappa format → `{start,end}` con gli orari ripuliti, come la vuole il server. */
fun slotsToPatch(slots: List<SlotForm>) =
    slots.associate { it.format to CharterSlotWindow(it.start.trim(), it.end.trim()) }

/** Vero se le fasce attuali differiscono da quelle di partenza. */
fun slotsChanged(current: List<SlotForm>, original: List<SlotForm>) =
    slotsToPatch(current) != slotsToPatch(original)

/** Prezzo netto per il format scelto: giornata intera, tramonto, altrimenti mezza giornata. */
fun netForFormat(format: String, form: BoatForm) = when (format) {
    "full_day" -> form.netFullDay
    "sunset" -> form.netSunset
    else -> form.netHalfDay
}
