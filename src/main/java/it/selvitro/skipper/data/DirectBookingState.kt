/*
 * Single shared flow of the current settings, where null means none set yet.
 */
package it.selvitro.skipper.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * State runtime delle impostazioni direct-booking.
 */
object DirectBookingState {
    val settings = MutableStateFlow<DirectBookingSettings?>(null)
}
