/*
 * Three sea-state levels, each pairing a display label with a shared BkChipTone for its chip.
 */
package it.selvitro.skipper.ui

import it.selvitro.core.design.BkChipTone

// The sea state uses the shared BkChipTone tokens; the labels follow seaStateFromWave's thresholds
// (under 0,5 m calmo, under 1,25 m mosso, otherwise agitato).
enum class SeaState(val label: String, val tone: BkChipTone) {
    Calm("calmo", BkChipTone.Ok),
    Moderate("mosso", BkChipTone.Amber),
    Rough("agitato", BkChipTone.Danger),
}
