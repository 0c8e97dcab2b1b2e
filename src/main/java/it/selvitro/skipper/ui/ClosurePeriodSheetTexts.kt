/*
 * Holds the confirm and cancel labels for the closure period sheet as constant RowScope lambdas;
 * confirm is bold to mark it as the primary action.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ClosurePeriodSheetTexts {
  internal val confirmButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Conferma", fontWeight = FontWeight.Bold)
    }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = "Annulla")
    }
}
