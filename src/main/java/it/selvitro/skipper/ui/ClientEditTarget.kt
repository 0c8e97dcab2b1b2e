package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClientRow

/** Cliente da modificare. */
data class ClientEditTarget(val row: ClientRow?)
