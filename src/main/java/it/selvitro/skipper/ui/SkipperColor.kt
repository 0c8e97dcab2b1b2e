/*
 * Defines fixed, fully opaque ARGB colors for the Skipper screens; teal is SkipperBrandMark's
 * default subtitle color.
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.graphics.Color

object SkipperColor {
    val teal = Color(0xFF0E9AA3)
    val glowCyan = Color(0xFF4FD8E3)
    val pendingInk = Color(0xFF8A5A00)
    val pendingBg = Color(0xFFFFF4DB)
    val pendingLine = Color(0xFFF1C96B)
    val switchOff = Color(0xFFD5DBE5)
    val amberText = Color(0xFF9A5B00)
}
