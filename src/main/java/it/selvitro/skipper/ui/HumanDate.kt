/*
 * Formats a wire date (yyyy-MM-dd) for the screens: the departure's and the weather's.
 */
package it.selvitro.skipper.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * LocalDate.parse expects the ISO yyyy-MM-dd form, and the output uses the full Italian month
 * name; any string that fails to parse, including an empty one, is returned unchanged.
 */
fun humanDate(wire: String): String = runCatching {
    LocalDate.parse(wire).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN))
}.getOrDefault(wire)
