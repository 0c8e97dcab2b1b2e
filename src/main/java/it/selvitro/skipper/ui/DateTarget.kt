/*
 * Two-valued marker telling the From date apart from the To date.
 */
package it.selvitro.skipper.ui

internal enum class DateTarget { From, To }
