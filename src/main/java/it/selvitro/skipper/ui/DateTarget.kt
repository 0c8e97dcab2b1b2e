/*
 * Two-valued marker telling the From date apart from the To date.
 */
package it.selvitro.skipper.ui

private enum class DateTarget { From, To }
