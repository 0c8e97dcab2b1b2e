/*
 * Keeps the cancel and activate button labels as single top-level composable lambdas that are
 * reused rather than rebuilt.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val directBookingCancelButtonText: @Composable (RowScope.() -> Unit) = { Text("Annulla") }

internal val directBookingActivateButtonText: @Composable (RowScope.() -> Unit) = { Text("Attiva") }
