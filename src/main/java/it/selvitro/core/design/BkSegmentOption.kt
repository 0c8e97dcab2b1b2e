package it.selvitro.core.design

/** Opzione di un controllo a segmenti. */
data class BkSegmentOption<T>(
    val value: T,
    val label: String,
    /** Se true l'opzione è visibile ma non selezionabile. */
    val disabled: Boolean = false,
)
