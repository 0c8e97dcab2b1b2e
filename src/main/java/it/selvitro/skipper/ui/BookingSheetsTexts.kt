/*
 * Provides constant Compose text for a prompt asking whether the balance was collected on board: a
 * bold ok-coloured confirm label and a plain cancel label.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor

internal object BookingSheetsTexts {
  internal val collectConfirmButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Sì, incassato", color = BkColor.ok, fontWeight = FontWeight.Bold)
    }

  internal val collectCancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Annulla")
    }

  /**
   * This lambda has no receiver, so it suits a title or text slot rather than a button row.
   */
  internal val collectDialogTitle: @Composable () -> Unit = {
      Text(text = "Segnare il saldo come incassato a bordo?")
    }
}
