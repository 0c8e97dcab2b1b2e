/*
 * Draws the calendar screen's pull-to-refresh indicator as a BoxScope extension, so it can only be
 * called inside a Box, and it takes its colors from the app's design palette.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import it.selvitro.core.design.BkColor

// Pull-to-refresh indicator pinned to the top center of the calendar.
@Composable
private fun BoxScope.pullToRefreshIndicator(state: PullToRefreshState, isRefreshing: MutableState<Boolean>) {
    // Reading isRefreshing.value during composition subscribes to that state, so toggling it
    // recomposes the indicator between tracking the pull and spinning.
    PullToRefreshDefaults.Indicator(
        state = state,
        isRefreshing = isRefreshing.value,
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = BkColor.card,
        color = BkColor.azure,
    )
}
