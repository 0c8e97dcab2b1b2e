/*
 * The GareLogic rules the requests screen rests on: the server clock skew and the countdown, the
 * typed net and the cap, the prefilled boat, the origin of a card and the refusal texts.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Pure checks on GareLogic functions. Each case passes the local clock t0 explicitly, so nothing
 * depends on the real time.
 */
class GareLogicTest {
    private val t0 = Instant.parse("2026-07-01T10:00:00Z")

    /**
     * The first positional argument is origin, so card("customer") sets only the origin. Boats
     * come last as a vararg and are passed as boats = arrayOf(...).
     */
    private fun card(origin: String? = null, partner: String? = null, vararg boats: GaraCandidate) =
        GaraCard(jobId = "j", origin = origin, partnerName = partner, date = "2026-07-20", candidates = boats.toList())

    @Test
    fun `skew and countdown follow the server clock`() {
        // The server clock reads five seconds past t0, so the skew is +5,000 ms.
        assertEquals(5_000L, GareLogic.clockSkewMillis("2026-07-01T10:00:05Z", t0))
        // 11:00 at +02:00 is 09:00 UTC, one hour behind t0, so the skew is -3,600,000 ms.
        assertEquals(-3_600_000L, GareLogic.clockSkewMillis("2026-07-01T11:00:00+02:00", t0))
        // Text that does not parse as a time gives no skew (0).
        assertEquals(0L, GareLogic.clockSkewMillis("ieri", t0))
        // 3,725 s is 1 h 2 min 5 s, shown as "1:02:05". Under an hour, 125 s shows as "02:05" with
        // no hour part.
        assertEquals("1:02:05", GareLogic.countdown(t0.plusSeconds(3725), t0))
        assertEquals("02:05", GareLogic.countdown(t0.plusSeconds(125), t0))
        // Less than a second left (900 ms) gives no countdown at all.
        assertNull(GareLogic.countdown(t0.plusMillis(900), t0))
        // Urgency includes the five-minute mark: 300 s left is urgent, 301 s is not.
        assertTrue(GareLogic.isUrgent(t0.plusSeconds(300), t0))
        assertFalse(GareLogic.isUrgent(t0.plusSeconds(301), t0))
    }

    @Test
    fun `a typed net is read the Italian way and checked against the cap to the cent`() {
        // The dot is read as a thousands separator and the comma as the decimal mark. The euro
        // sign and spaces are ignored, and "12.5" with a single dot still reads as 12.5.
        assertEquals(1200.5, GareLogic.parseNet("1.200,50")!!, 0.0)
        assertEquals(1200.0, GareLogic.parseNet("€ 1.200")!!, 0.0)
        assertEquals(12.5, GareLogic.parseNet("12.5")!!, 0.0)
        // Both "0.5" and a blank field give null.
        assertNull(GareLogic.parseNet("0.5"))
        assertNull(GareLogic.parseNet(" "))
        // The cap is compared to the cent: 300.004 stays within 300.0, while 300.01 is above it.
        // With a cap of 0.0, nothing counts as above it.
        assertFalse(GareLogic.isAboveMax(300.004, 300.0))
        assertTrue(GareLogic.isAboveMax(300.01, 300.0))
        assertFalse(GareLogic.isAboveMax(5000.0, 0.0))
        // Formats back the Italian way, with a comma and two decimals.
        assertEquals("350,50", GareLogic.netFieldText(350.5))
    }

    @Test
    fun `the sheet prefills the only boat, else the cheapest priced one`() {
        val unpriced = GaraCandidate("a", "Aliseo")
        val cheap = GaraCandidate("b", "Bora", listNet = 400.0)
        val dear = GaraCandidate("c", "Cirro", listNet = 700.0)
        // A lone boat is prefilled even without a list price.
        assertEquals(unpriced, GareLogic.defaultCandidate(card(boats = arrayOf(unpriced))))
        // Among several boats, the priced one with the lowest listNet wins: 400 beats 700, and the
        // unpriced boat is skipped.
        assertEquals(cheap, GareLogic.defaultCandidate(card(boats = arrayOf(unpriced, dear, cheap))))
        // With no priced boat, the result here is the first candidate. With no candidates, the
        // result is null.
        assertEquals(unpriced, GareLogic.defaultCandidate(card(boats = arrayOf(unpriced, GaraCandidate("d", "Dora")))))
        assertNull(GareLogic.defaultCandidate(card()))
    }

    @Test
    fun `a partner name alone makes a structure gara, and the section title follows the cards`() {
        // No origin but a partner name makes the card a Partner gara.
        assertEquals(GareLogic.Origin.Partner, GareLogic.from(card(partner = "Hotel Sole")))
        // The partner name is trimmed in the headline.
        assertEquals("Gara da struttura · Hotel Sole", GareLogic.headline(card(partner = " Hotel Sole ")))
        // An explicit "customer" origin outranks the partner name.
        assertEquals("Gara da cliente", GareLogic.headline(card(origin = "customer", partner = "Hotel Sole")))
        // sectionTitle returns a pair whose first item is the title. An all-customer list gets
        // "Gare da clienti", and a mixed list gets "Gare aperte".
        assertEquals("Gare da clienti", GareLogic.sectionTitle(listOf(card("customer"))).first)
        assertEquals("Gare aperte", GareLogic.sectionTitle(listOf(card("customer"), card("partner"))).first)
    }

    @Test
    fun `the server's own refusal text wins over the local one`() {
        // A non-empty server text is shown as it is. An empty one falls back to the text for the
        // code, and an unknown code with null gets the generic retry text.
        assertEquals("Chiusa.", GareLogic.refusalText("closed", "Chiusa."))
        assertEquals("La barca non è più libera in quella fascia.", GareLogic.refusalText("unavailable", ""))
        assertEquals("Proposta non inviata, riprova.", GareLogic.refusalText("boh", null))
        // With a cap, the text names it. Only the start "299" is checked, so the decimal format is
        // left open. Without a cap, the text is generic.
        assertTrue(GareLogic.aboveCapText(null, 299.9).startsWith("Per questa richiesta il netto massimo è 299"))
        assertEquals("Il netto supera il massimo di questa gara.", GareLogic.aboveCapText(null, null))
    }
}
