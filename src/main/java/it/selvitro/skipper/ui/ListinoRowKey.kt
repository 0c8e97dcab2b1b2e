/*
 * Keys a price-list row by departure and optional destination; equal IDs give equal keys.
 */
package it.selvitro.skipper.ui

data class ListinoRowKey(
    val departureId: String,
    val destinationId: String?,
) {
    // Rows without a destination only offer the sunset duration.
    val durations: List<String> get() =
        if (destinationId == null) listOf("sunset") else listOf("full", "half")
}
