package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Servizio associato a una prenotazione. */
@Serializable
data class BkBookingService(
  val date: String? = null,
  val time: String? = null,
  val title: String = "Uscita privata",
  val formatLabel: String? = null,
  val boatName: String? = null,
  val pickup: String? = null,
  val dropoff: String? = null,
  val description: String? = null,
  val extras: List<String> = emptyList(),
)
