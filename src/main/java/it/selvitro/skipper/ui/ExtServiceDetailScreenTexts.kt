/*
 * Provides fixed composable labels for registering and cancelling, held once at top level.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val extServiceRegisterButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Registra", fontWeight = FontWeight.Bold)
}

/**
 * Renders the same text as extServiceCancelButtonText but is a separate instance.
 */
internal val extServiceCancelDialogButtonText: @Composable (RowScope.() -> Unit) = { Text("Annulla") }

/**
 * Has no RowScope receiver, so it fits slots outside button content.
 */
internal val extServiceRegisterCollectionText: @Composable (() -> Unit) = { Text("Registra incasso") }

internal val extServiceCancelButtonText: @Composable (RowScope.() -> Unit) = { Text("Annulla") }
