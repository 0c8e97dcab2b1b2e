/*
 * Composable building blocks for a sheet that closes a boat for a period: a header, an error
 * banner and a boat picker. The picker shows the boats held by a ClosurePeriodStore and reads the
 * current choice from a ClosureFormState. A tap goes back through store.select, so a pill only
 * shows as selected once the state passed in reflects that choice.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.skipper.data.BoatSelection

/**
 * Stacks the breadcrumb label, the title and the explanation 6dp apart; operatorName may be null
 * and is passed straight to ClosureTexts.crumb.
 */
@Composable
private fun Header(operatorName: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        BkLabel(text = ClosureTexts.crumb(operatorName))
        Text(
            text = "Chiudi un periodo",
            style =
                TextStyle(
                    color = BkColor.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                ),
        )
        Text(
            text = "Nei giorni chiusi la barca non si vende né sul sito né nelle app. Le prenotazioni già confermate restano.",
            style =
                TextStyle(
                    color = BkColor.muted,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                ),
        )
    }
}

/**
 * Background is applied before padding, so the danger fill covers the 12dp inset; the tag lets
 * tests find this specific banner.
 */
@Composable
private fun ErrorBox(
    message: String,
    tag: String,
) {
    Text(
        text = message,
        modifier =
            Modifier
                .fillMaxWidth()
                .background(BkColor.dangerBg, RoundedCornerShape(14.dp))
                .padding(12.dp)
                .testTag(tag),
        style =
            TextStyle(
                color = BkColor.danger,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            ),
    )
}

@Composable
private fun BoatSection(
    store: ClosurePeriodStore,
    state: ClosureFormState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        BkLabel(text = "Barca")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each boat gets its own pill: tapping boat B calls select(Boats(listOf(B.id))), and B
            // is highlighted when state.selection equals that one-element selection.
            store.boats.forEach { boat ->
                Pill(
                    title = boat.name,
                    selected = state.selection == BoatSelection.Boats(listOf(boat.id)),
                    onClick = { store.select(BoatSelection.Boats(listOf(boat.id))) },
                )
            }
            // The "all boats" choice only makes sense with more than one boat
            if (store.boats.size > 1) {
                // This pill is added only for more than one boat, so one boat shows a single pill
                // and an empty list shows none.
                Pill(
                    title = "Tutte le mie barche",
                    selected = state.selection == BoatSelection.All,
                    testTag = "closure-all-boats",
                    onClick = { store.select(BoatSelection.All) },
                )
            }
        }
    }
}
