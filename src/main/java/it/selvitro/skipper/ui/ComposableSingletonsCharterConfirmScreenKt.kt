/*
 * Holds two constant Compose button labels for the charter confirmation screen: a plain close
 * label and a label declining availability, drawn in a fixed custom colour.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object `ComposableSingletons$CharterConfirmScreenKt` {
  internal val `lambda$1980486324`: @Composable RowScope.() -> Unit = {
      Text(text = "Chiudi")
    }

  internal val `lambda$-1468023169`: @Composable RowScope.() -> Unit = {
      Text(text = "No, non è disponibile", color = Color(4292891218))
    }
}
