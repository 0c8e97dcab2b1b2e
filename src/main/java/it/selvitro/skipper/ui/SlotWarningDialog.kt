/*
 * Renders a warning as a Material 3 alert dialog, where both the OK button and a dismiss request
 * call onDismiss.
 */
package it.selvitro.skipper.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import it.selvitro.core.design.BkColor

/**
 * Avviso non bloccante: mostra il messaggio finché l'operatore non lo chiude.
 * Con message null non mostra nulla.
 */
@Composable
fun SlotWarningDialog(message: String?, onDismiss: () -> Unit) {
    // A null message renders nothing, so the dialog stays visible only while the caller keeps
    // passing a non-null message.
    if (message == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = { Text("Attenzione") },
        text = { Text(message) },
        containerColor = BkColor.screen,
    )
}
