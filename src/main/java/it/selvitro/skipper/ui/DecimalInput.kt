/*
 * Converts amounts between a text field and a Double, Italian style; shared by the settings and
 * the boat and tour forms.
 */
package it.selvitro.skipper.ui

import java.util.Locale

/**
 * Interpreta un prezzo digitato in euro/litro: accetta virgola o punto decimale, e rifiuta un
 * valore vuoto, non numerico o non positivo (restituisce `null`).
 */
fun parseDecimalInput(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }

/**
 * Formatta un prezzo per la textbox di modifica Impostazioni: niente ".00" per i valori
 * interi (es. 2 → "2", non "2,00"), al più due decimali con virgola (convenzione italiana) per ogni
 * altro caso (es. 1.85 → "1,85"). Stringa vuota per `null`.
 */
fun decimalInputText(value: Double?): String {
    // A missing price gives an empty field, so the placeholder shows.
    if (value == null) return ""
    // Whole values skip the decimals: 2.0 gives "2". Other values are rounded to two places with
    // the Italian comma, then trailing zeros and a bare comma are stripped: 1.5 gives "1,50" and
    // then "1,5", and 2.001 gives "2,00", then "2,", then "2".
    return if (value % 1.0 == 0.0) "%.0f".format(Locale.ITALIAN, value)
    else "%.2f".format(Locale.ITALIAN, value).trimEnd('0').trimEnd(',')
}
