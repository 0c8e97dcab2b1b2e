/*
 * The app's marine palette: light screens and white cards, navy ink for text, azure for actions
 * and links, and one pair (strong colour, pale background) for each status tone. Every screen
 * reads its colours from here, so the names are the contract; the values can be tuned freely.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/** Palette condivisa delle schermate Skipper. */
object BkColor {
    // Superfici
    /** Sfondo delle schermate. */
    val screen = Color(0xFFF3F6FB)
    /** Fascia o sezione più scura dello sfondo (ore notturne, righe alterne). */
    val screen2 = Color(0xFFE7EDF5)
    val card = Color(0xFFFFFFFF)
    /** Card secondaria o giorni passati. */
    val card2 = Color(0xFFF6F8FB)
    /** Sfondo dei campi di input. */
    val fieldBg = Color(0xFFF5F7FB)
    /** Sfondo dei bottoni ghost e dei piccoli bottoni icona. */
    val ghostBg = Color(0xFFEDF3FA)

    // Bordi e divisori
    val line = Color(0xFFE1E7EF)
    /** Bordo più marcato (tratteggi, bordi in evidenza). */
    val line2 = Color(0xFFC9D3E0)

    // Testo
    /** Navy: titoli e testo principale. */
    val ink = Color(0xFF0B1F3B)
    /** Testo secondario. */
    val muted = Color(0xFF55657C)
    /** Testo terziario, placeholder, icone spente. */
    val faint = Color(0xFF7D8BA0)

    // Accenti
    /** Azzurro mare: azioni, link, selezione. Il testo bianco sopra resta leggibile. */
    val azure = Color(0xFF1670C9)
    /** Azzurro profondo, per numeri e testo in evidenza. */
    val azure2 = Color(0xFF0D5AA7)
    val teal = Color(0xFF0E8C94)
    val tealBg = Color(0xFFE0F3F4)
    val violet = Color(0xFF6B57C9)

    // Stati
    val ok = Color(0xFF168A5B)
    val okBg = Color(0xFFE2F4EB)
    val amber = Color(0xFFC27400)
    val amberBg = Color(0xFFFFF3DC)
    val danger = Color(0xFFCC3B3B)
    val dangerBg = Color(0xFFFDECEC)

    /** Gradiente del marchio (azzurro → blu mare), per `Brush.linearGradient`. */
    val primaryGradient: List<Color> = listOf(Color(0xFF1F86E0), Color(0xFF1560B8))
}
