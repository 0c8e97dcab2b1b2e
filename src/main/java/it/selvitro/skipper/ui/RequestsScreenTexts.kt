/*
 * Holds fixed composable text snippets as top-level values so callers reuse one lambda instance
 * instead of building a new one each recomposition. Those with a RowScope receiver can only be
 * invoked inside a row-like scope such as a button's content slot, while the plain ones fit
 * untyped slots.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor

/* =================================================================
 * Shared text content for the dialogs of RequestsScreen
 * ================================================================= */

internal val declineConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Non sono disponibile",
        color = BkColor.danger,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Plain composable with no receiver, so it can go into any slot typed as a parameterless
 * composable.
 */
internal val declineDialogTitle: @Composable (() -> Unit) = {
    Text(text = "Non sei disponibile?")
}

internal val lowPriceFixButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Correggo il prezzo")
}

internal val lowPriceDialogTitle: @Composable (() -> Unit) = {
    Text(text = "Prezzo molto basso")
}

/**
 * Same text as the next value, but a separate instance, so editing one leaves the other unchanged.
 */
internal val declineCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Annulla")
}

internal val lowPriceCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Annulla")
}
