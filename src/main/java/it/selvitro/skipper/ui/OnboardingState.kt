/*
 * The onboarding form's state and the option rows of its pickers (see OnboardingLogic.kt). The
 * state is immutable: every edit is a copy, so each step reads one consistent snapshot.
 */
package it.selvitro.skipper.ui

/** Tipologia di imbarcazione offerta al passo 1. */
data class BoatTypeOption(val id: String, val label: String)

/** Paese operativo (codice ISO-3166 a 2 lettere) del passo 2. */
data class CountryOption(val code: String, val name: String)

/** Dati raccolti dai cinque passi dell'iscrizione. */
data class OnboardingState(
    val boatTypes: Set<String> = emptySet(),
    val country: String? = null,
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val phone: String = "",
    val password: String = "",
    val businessName: String = "",
    val vatNumber: String = "",
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    val province: String = "",
    /** Logo come data URL JPEG; null = nessun logo. */
    val logoDataUrl: String? = null,
    val inviteCode: String = "",
    val termsAccepted: Boolean = false,
)
