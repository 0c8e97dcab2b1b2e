package it.selvitro.skipper.ui

/** Form state for one route. */
data class RouteForm(
    val destination: String = "",
    val from: String = "",
    val duration: String = "",
    val netPrice: String = "",
    val nm: String = "",
    val highlights: String = "",
    val itinerary: String = "",
    val dayPlan: String = "",
    val fuelEst: Double? = null,
)
