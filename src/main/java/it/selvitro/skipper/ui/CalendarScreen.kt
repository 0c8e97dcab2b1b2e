/*
 * Holds calendar-screen helpers: a tap modifier with no ripple, a single-day open/close action, a
 * follower that reloads on token changes, and the remembered calendar state. toggleDay and
 * FollowReloadToken share the CalendarState ownMutation flag, so the reload token bumped by the
 * screen's own change does not cause a second load.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClosuresMutation
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** Cache del calendario (null se non fornita). */
val LocalCalendarCache = staticCompositionLocalOf<CalendarCache?> { null }

/** Tap senza ripple. */
private fun Modifier.calTap(
    enabled: Boolean = true,
    role: Role = Role.Button,
    onClick: () -> Unit,
): Modifier = composed {
    // Remembered inside composed so each use keeps one interaction source across recompositions.
    val src = remember { MutableInteractionSource() }
    clickable(
        interactionSource = src,
        indication = null,
        enabled = enabled,
        role = role,
        onClick = onClick,
    )
}

/** Toggle di una singola giornata. */
@Suppress("ktlint:standard:max-line-length")
private fun toggleDay(
    scope: CoroutineScope,
    api: SkipperApi,
    state: CalendarState,
    close: Boolean,
    day: String,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setToast: (BkToastData?) -> Unit,
    onMutated: () -> Unit,
) {
    // Taps are dropped while a change is in flight; the finally block always clears busy again.
    if (busy) return
    setBusy(true)
    scope.launch {
        try {
            // NonCancellable: la modifica arriva a compimento anche se l'utente esce.
            val result: ClosuresMutation = withContext(NonCancellable) {
                val mutation = if (close) api.closeDays(listOf(day)) else api.openDays(listOf(day))
                // The flag is set before onMutated, so FollowReloadToken treats the token change
                // this causes as the screen's own and skips its load.
                state.ownMutation = true
                onMutated()
                mutation
            }
            // This load runs outside the NonCancellable block, so leaving the screen can cancel it
            // even though the change was saved.
            state.load()
            setToast(
                if (state.error != null) BkToastData(result.message + ". Il calendario non si è aggiornato: tira giù per ricaricare.", BkChipTone.Danger)
                else BkToastData(result.message, BkChipTone.Ok),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends without showing an error toast.
            throw e
        } catch (e: Exception) {
            setToast(BkToastData(e.message ?: "Operazione non riuscita. Riprova.", BkChipTone.Danger))
        } finally {
            setBusy(false)
        }
    }
}

@Composable
private fun FollowReloadToken(state: CalendarState, reloadToken: Int) {
    // The initial token counts as seen, so the first launch loads nothing.
    val seen = remember { mutableStateOf(reloadToken) }
    LaunchedEffect(reloadToken) {
        if (reloadToken == seen.value) return@LaunchedEffect
        seen.value = reloadToken
        if (state.ownMutation) state.ownMutation = false else state.load()
    }
}

/** Stato del calendario, ricordato tra le ricomposizioni. */
@Composable
private fun rememberCalendarState(api: SkipperApi, initialDay: String? = null): CalendarState {
    val cache = LocalCalendarCache.current
    return remember {
        CalendarState(
            api,
            CalendarText.romeToday(),
            cache ?: CalendarCache(),
            initialDay?.takeIf { it.length >= 10 }?.take(10),
        )
    }
}
