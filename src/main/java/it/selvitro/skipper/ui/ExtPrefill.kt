package it.selvitro.skipper.ui

/**
 * Pre-compilazione del form del servizio esterno. Tutti campi opzionali.
 */
data class ExtPrefill(
    val boatId: String? = null,
    val date: String? = null,
    val charterFormat: String? = null,
    val slotTime: String? = null,
)
