package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

// ── GARE: card di una gara con i relativi candidati ──

@Serializable
data class GaraCard(
    val jobId: String,
    val kind: String? = null,
    val origin: String? = null,
    val partnerName: String? = null,
    val date: String,
    val time: String? = null,
    val endTime: String? = null,
    val slot: String? = null,
    val pax: Int = 0,
    val placeName: String? = null,
    val destinationName: String? = null,
    val mode: String? = null,
    val days: Int? = null,
    val deliveryName: String? = null,
    val note: String? = null,
    val responseDeadline: String? = null,
    val expiresAt: String? = null,
    val exclusiveUntil: String? = null,
    val maxNet: Double? = null,
    val candidates: List<GaraCandidate> = emptyList()
)
