package it.selvitro.skipper.ui

/** Stato minimo condiviso a livello di processo. */
object SkipperOperatorInfo {
    /** Nome dell'esercente (null se non impostato). */
    @Volatile
    var businessName: String? = null
}
