/*
 * Holds two constant Compose button labels for the charter confirmation screen: a plain close
 * label and a label declining availability, drawn in a fixed custom colour.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object CharterConfirmScreenTexts {
  internal val closeButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Chiudi")
    }

  internal val declineButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "No, non è disponibile", color = Color(0xFFE05252))
    }
}
