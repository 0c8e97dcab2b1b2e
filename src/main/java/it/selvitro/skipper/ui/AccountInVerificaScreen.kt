/*
 * Renders a static, centered notice for an account still awaiting enablement. The composable holds
 * no state and only forwards button taps to the onRetry and onLogout lambdas, so the caller
 * decides what retrying or leaving does.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPrimaryButton

/**
 * Full-screen notice shown while the account is not yet enabled. Not dismissable from this
 * screen — the only actions are the manual retry and Logout.
 */
@Composable
fun AccountInVerificaScreen(
    onRetry: () -> Unit,
    onLogout: () -> Unit,
) {
    // Fills the whole screen with the screen colour and centres the column both ways, so the
    // notice sits in the middle at any window size.
    Box(
        modifier = Modifier.fillMaxSize().background(BkColor.screen),
        contentAlignment = Alignment.Center,
    ) {
        // Caps content at 520dp so the text and full-width buttons stay readable on wide screens,
        // while the 28dp side padding keeps them off the edges on narrow ones; children are spaced
        // 18dp apart.
        Column(
            modifier = Modifier.widthIn(max = 520.dp).padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Decorative only: the null content description lets screen readers go straight to the
            // title and body text.
            Icon(
                imageVector = Icons.Outlined.HourglassEmpty,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = BkColor.azure,
            )
            Text(
                text = "Account in verifica",
                style = TextStyle(color = BkColor.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold),
            )
            // The text is centered explicitly because the column's alignment positions the text
            // block but not the wrapped lines inside it.
            Text(
                text =
                    "Il tuo account non è ancora abilitato: il team Vela sta verificando i dati " +
                        "dell'iscrizione e ti scrive via email appena è attivo. Se pensi che sia un errore, " +
                        "scrivi a info@vela.example.",
                style = TextStyle(color = BkColor.muted, fontSize = 15.sp, textAlign = TextAlign.Center),
            )
            // Test tags give UI tests stable handles on both buttons that don't depend on the
            // Italian labels.
            BkPrimaryButton(
                text = "Riprova",
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth().testTag("account-pending-retry"),
            )
            // The ghost style marks logout as the secondary action below retry.
            BkGhostButton(
                text = "Esci",
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().testTag("account-pending-logout"),
            )
        }
    }
}
