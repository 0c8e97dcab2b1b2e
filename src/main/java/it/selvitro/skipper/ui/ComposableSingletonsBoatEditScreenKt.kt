/*
 * Supplies fixed Compose text slots for an unsaved-changes prompt on the boat edit screen: three
 * button labels taking a RowScope receiver, and a title and message taking none. Each lambda is
 * built once and holds no state.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor

internal object `ComposableSingletons$BoatEditScreenKt` {
  internal val `lambda$-990930785`: @Composable RowScope.() -> Unit = {
      Text(text = "Riprova",
          color = BkColor.azure,
          fontWeight = FontWeight.Bold)
    }

  internal val `lambda$1254811836`: @Composable RowScope.() -> Unit = {
      Text(text = "Continua", color = BkColor.muted)
    }

  /**
   * The danger colour sets the discard-and-leave choice apart from retry and continue.
   */
  internal val `lambda$1221907749`: @Composable RowScope.() -> Unit = {
      Text(text = "Esci senza salvare", color = BkColor.danger)
    }

  internal val `lambda$1478020091`: @Composable () -> Unit = {
      Text(text = "Modifiche non salvate")
    }

  internal val `lambda$-793447654`: @Composable () -> Unit = {
      Text(text = "Hai cambiato la scheda della barca senza salvarla. Uscendo ora le modifiche si perdono.")
    }
}
