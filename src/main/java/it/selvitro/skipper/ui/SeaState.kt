/*
 * Three sea-state levels, each pairing a display label with a shared BkChipTone for its chip.
 */
package it.selvitro.skipper.ui

import it.selvitro.core.design.BkChipTone

// The sea state uses the shared BkChipTone tokens.
enum class SeaState(val label: String, val tone: BkChipTone) {
    Calm("calmo", BkChipTone.Ok),
    Moderate("moderato", BkChipTone.Amber),
    Rough("mosso", BkChipTone.Danger),
}
