package it.selvitro.skipper.ui

/** Valori per pre-compilare un form di diario. */
data class CharterPrefill(
  /** La barca da pre-caricare nel diario. */
  val boatId: String? = null,
  val date: String? = null,
  /** Il formato da pre-caricare nel diario. */
  val charterFormat: String? = null,
)
