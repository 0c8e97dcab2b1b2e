/*
 * Immutable holder for four text fields describing a slot entry.
 */
package it.selvitro.skipper.ui

data class SlotForm(val format: String, val label: String, val start: String, val end: String)
