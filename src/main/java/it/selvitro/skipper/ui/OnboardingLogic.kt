/*
 * Holds the fixed option tables and pure helpers behind a five-step onboarding flow: boat types
 * and countries for the pickers, per-step validation, header, title and button text, recap lines,
 * and the registration payload. Every helper reads an OnboardingState snapshot and returns a new
 * value without changing it. Step numbers 1 to ONBOARDING_STEPS select text and validation rules,
 * and out-of-range steps fall to the last-step text or count as invalid. The payload trims text
 * fields but not the password, uppercases the province and country (a null country becomes ""),
 * and lists vessel types in table order, dropping unknown ids.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.OnboardAccount
import it.selvitro.skipper.data.OnboardCompany
import it.selvitro.skipper.data.OnboardPayload

/**
 * Last step number: onboardingCaption shows it as the total, and onboardingPrimaryLabel switches
 * to the completion label at or past it.
 */
const val ONBOARDING_STEPS = 5

const val ONBOARDING_PASSWORD_MIN = 8

/** Lato lungo massimo del logo caricato (px). */
const val ONBOARDING_LOGO_MAX_SIDE = 512

const val ONBOARDING_SUPPORT_EMAIL = "info@company.example"

const val ONBOARDING_WHATSAPP_URL = "https://wa.me/390000000000"

const val ONBOARDING_TERMS_URL = "https://company.example/it/terms"

const val ONBOARDING_PRIVACY_URL = "https://company.example/it/privacy"

/** Tipologie imbarcazione. */
val ONBOARDING_BOAT_TYPES = listOf(
    BoatTypeOption("sailboat", "Barca a vela"),
    BoatTypeOption("motorboat", "Gozzo / motoscafo"),
    BoatTypeOption("rib", "Gommone"),
    BoatTypeOption("yacht", "Yacht"),
    BoatTypeOption("catamaran", "Catamarano"),
    BoatTypeOption("tour", "Tour & escursioni"),
)

/** Principali nel picker (Mediterraneo, in ordine fisso). */
val ONBOARDING_COUNTRIES_MAIN = listOf(
    CountryOption("IT", "Italia"),
    CountryOption("GR", "Grecia"),
    CountryOption("HR", "Croazia"),
    CountryOption("ES", "Spagna"),
    CountryOption("FR", "Francia"),
    CountryOption("TR", "Turchia"),
    CountryOption("ME", "Montenegro"),
    CountryOption("MT", "Malta"),
    CountryOption("CY", "Cipro"),
    CountryOption("SI", "Slovenia"),
    CountryOption("AL", "Albania"),
    CountryOption("MC", "Monaco"),
)

/** Altri paesi del Mediterraneo (in ordine fisso). */
val ONBOARDING_COUNTRIES_MORE = listOf(
    CountryOption("EG", "Egitto"),
    CountryOption("TN", "Tunisia"),
    CountryOption("MA", "Marocco"),
    CountryOption("DZ", "Algeria"),
    CountryOption("LB", "Libano"),
    CountryOption("IL", "Israele"),
    CountryOption("LY", "Libia"),
    CountryOption("SY", "Siria"),
    CountryOption("BA", "Bosnia ed Erzegovina"),
)

/** Tutti i paesi disponibili (main + more). */
val ONBOARDING_COUNTRIES = ONBOARDING_COUNTRIES_MAIN + ONBOARDING_COUNTRIES_MORE

/** Etichetta di una tipologia (fallback: l'id). */
fun boatTypeLabel(id: String): String =
    ONBOARDING_BOAT_TYPES.firstOrNull { it.id == id }?.label ?: id

/** Paese operativo corrispondente al codice, se noto. */
fun countryOption(code: String?): CountryOption? = ONBOARDING_COUNTRIES.firstOrNull { it.code == code }

/** Emoji bandiera da un codice ISO-3166 a 2 lettere. */
fun flagEmoji(iso2: String): String {
    val code = iso2.uppercase()
    // Uppercasing first lets "it" pass, while any length other than 2 or any character outside A–Z
    // returns an empty string.
    if (code.length != 2 || code.any { it !in 'A'..'Z' }) return ""
    // Each letter becomes its Unicode regional indicator by offset from 'A'. For example, "IT"
    // gives 0x1F1E6+8 and 0x1F1E6+19, a pair that platforms render as one flag.
    return String(Character.toChars(0x1F1E6 + (code[0] - 'A'))) +
        String(Character.toChars(0x1F1E6 + (code[1] - 'A')))
}

/** Controllo grossolano di formato email. */
fun isPlausibleEmail(email: String): Boolean {
    val value = email.trim()
    val at = value.indexOf('@')
    // After trimming, the value needs exactly one '@' that is neither first nor last, and no
    // spaces. For example, "a@b" passes, while "a@", "@b" and "a@b@c" fail.
    return at > 0 && at < value.lastIndex && ' ' !in value && value.indexOf('@', at + 1) == -1
}

/** Convalida dello step corrente. */
fun isStepValid(step: Int, state: OnboardingState): Boolean = when (step) {
    1 -> state.boatTypes.isNotEmpty()
    2 -> state.country != null
    // The password length is checked untrimmed, while the other fields only need to be non-blank.
    3 -> state.firstName.isNotBlank() && state.lastName.isNotBlank() &&
        isPlausibleEmail(state.email) && state.phone.isNotBlank() &&
        state.password.length >= ONBOARDING_PASSWORD_MIN
    4 -> state.businessName.isNotBlank() && state.vatNumber.isNotBlank()
    // The else branch makes any step outside 1..5 invalid.
    5 -> state.termsAccepted
    else -> false
}

/** Testata: "Iscrizione · x di 5 · ...". */
fun onboardingCaption(step: Int): String {
    // Step 5 and any out-of-range step take the last-step label, and the step number is printed as
    // given, e.g. "Iscrizione · 2 di 5 · Dove operi".
    val section = when (step) {
        1 -> "Cosa metti a noleggio"
        2 -> "Dove operi"
        3 -> "Accesso all'app"
        4 -> "Dati fiscali"
        else -> "Ultimo passo"
    }
    return "Iscrizione · $step di $ONBOARDING_STEPS · $section"
}

/** Titolo e sottotitolo di ogni step. */
fun onboardingTitle(step: Int): Pair<String, String> = when (step) {
    1 -> "Che imbarcazioni gestisci?" to
        "Selezionane una o più. Le pubblichiamo insieme dopo l'attivazione."
    2 -> "In quale paese operi?" to
        "Il paese in cui hai base: definisce la tua visibilità sul sito."
    3 -> "Il tuo account" to "Le credenziali con cui gestirai le tue barche."
    4 -> "La tua azienda" to
        "Per fatturazione e contratti. IBAN e licenza charter dopo, dall'app."
    else -> "Conferma e attiva" to
        "Controlla i dati. Le barche le pubblichiamo insieme."
}

/** Etichetta del pulsante principale per step (stati: "Continua", "Completa iscrizione", "Attivazione in corso…"). */
fun onboardingPrimaryLabel(step: Int, isSubmitting: Boolean): String = when {
    // Submitting overrides the step, so the label changes while the final request runs.
    isSubmitting -> "Attivazione in corso…"
    step >= ONBOARDING_STEPS -> "Completa iscrizione"
    else -> "Continua"
}

/** Indirizzo compatto per la riga di recap: "via, CAP città (PROV)". */
fun companyAddressLine(state: OnboardingState): String {
    // Zip and city are joined with a space, skipping blanks. The province is uppercased in
    // parentheses and added to that group, and the street comes before a comma. For example, "Via
    // Roma 1", "00100", "Roma", "rm" gives "Via Roma 1, 00100 Roma (RM)", and all-blank input
    // gives "".
    val cityLine = listOf(state.zip.trim(), state.city.trim())
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    val parts = listOfNotNull(
        state.street.trim().ifEmpty { null },
        listOfNotNull(
            cityLine.ifEmpty { null },
            state.province.trim().uppercase().ifEmpty { null }?.let { "($it)" },
        ).joinToString(" ").ifEmpty { null },
    )
    return parts.joinToString(", ")
}

/** Riga di recap della composizione flotta + paese operativo. */
fun fleetAndCountryLine(state: OnboardingState): String {
    // Labels follow the table order, not the order of selection. Ids missing from the table are
    // dropped, and an unknown or null country adds nothing.
    val typeLabels = ONBOARDING_BOAT_TYPES
        .filter { it.id in state.boatTypes }
        .map { it.label }
    val country = countryOption(state.country)?.name
    return (typeLabels + listOfNotNull(country)).joinToString(" · ")
}

/** Costruisce il payload di registrazione. */
fun buildOnboardPayload(state: OnboardingState): OnboardPayload = OnboardPayload(
    account = OnboardAccount(
        firstName = state.firstName.trim(),
        lastName = state.lastName.trim(),
        email = state.email.trim(),
        phone = state.phone.trim(),
        password = state.password,
    ),
    company = OnboardCompany(
        tradeName = state.businessName.trim(),
        vatNumber = state.vatNumber.trim(),
        address = state.street.trim(),
        zipCode = state.zip.trim(),
        city = state.city.trim(),
        province = state.province.trim().uppercase(),
    ),
    boats = emptyList(),
    logo = state.logoDataUrl,
    inviteToken = state.inviteCode.trim(),
    termsAccepted = true,
    boatTypes = ONBOARDING_BOAT_TYPES.map { it.id }.filter { it in state.boatTypes },
    country = state.country.orEmpty().uppercase(),
    website = "",
)
