/*
 * Tap handling without the ripple, for cards and rows that show their own pressed or selected
 * look.
 */
package it.selvitro.skipper.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

/** Come `clickable`, senza l'effetto ripple. */
fun Modifier.bkNoRippleClickable(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
