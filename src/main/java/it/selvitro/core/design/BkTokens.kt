/*
 * Corner radii and text styles shared by the design system and the screens. The number style uses
 * tabular figures, so prices, times and counts line up from one row to the next.
 */
package it.selvitro.core.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Raggi degli angoli. */
object BkRadius {
    val card = 16.dp
    /** Tile selezionabili (barca, formato, tipo). */
    val tile = 14.dp
    val field = 12.dp
    val button = 14.dp
    val buttonSmall = 10.dp
}

/** Stili di testo parametrici. */
object BkType {
    /** Cifre tabulari, per importi, orari e contatori. Il colore si cambia con `copy`. */
    fun numberStyle(size: TextUnit, weight: FontWeight = FontWeight.Bold): TextStyle = TextStyle(
        color = BkColor.ink,
        fontSize = size,
        fontWeight = weight,
        fontFeatureSettings = "tnum",
    )

    /** Etichetta spaziata in maiuscoletto (il testo arriva già maiuscolo). */
    fun labelStyle(size: TextUnit): TextStyle = TextStyle(
        color = BkColor.muted,
        fontSize = size,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.4.sp,
    )
}
