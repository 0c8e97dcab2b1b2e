/*
 * Holds the archive-dialog pieces as composable lambdas, created once at top level so every
 * recomposition reuses the same instances.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import it.selvitro.core.design.BkColor

/**
 * The RowScope receiver lets this fill a button's content slot.
 */
internal val counterpartsCancelButtonText: @Composable (RowScope.() -> Unit) = { Text("Annulla") }

internal val counterpartsArchiveDialogTitle: @Composable (() -> Unit) = {
    Text(text = "Archiviare la scheda?")
}

internal val counterpartsArchiveDialogText: @Composable (() -> Unit) = {
    Text(text = "Non si cancella: i servizi già inseriti restano collegati.")
}

/**
 * Danger colour and bold weight set the archive choice apart from the plain cancel label.
 */
internal val counterpartsArchiveButtonText: @Composable (RowScope.() -> Unit) = {
    Text("Archivia", color = BkColor.danger, fontWeight = FontWeight.Bold)
}
