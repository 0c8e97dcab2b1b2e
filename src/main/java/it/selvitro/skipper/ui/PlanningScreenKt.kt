/*
 * Supplies building blocks for the planning header: a rounded day-step button, and helpers that
 * read or write one shared MutableState<Boolean> that controls whether the date picker shows.
 * Choosing a date clears that state and then moves the store to the date. A last helper starts
 * store work on a caller-given coroutine scope.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small rounded button that steps the planning day back or forward.
@Composable
private fun DayStepButton(vector: ImageVector, contentDescription: String, onClick: () -> Unit) {
    // Clip comes before background, so the ghost fill follows the 10dp rounded corners; the 30dp
    // box centres a 13dp icon.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(BkColor.ghostBg)
            .bkNoRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = contentDescription,
            modifier = Modifier.size(13.dp),
            tint = BkColor.ink,
        )
    }
}

/**
 * Reads the same state that planningHeaderLambda2 writes, so the picker shows whatever was last
 * set.
 */
private fun planningHeaderLambda1(pickerVisible: MutableState<Boolean>): Boolean = pickerVisible.value

private fun planningHeaderLambda2(pickerVisible: MutableState<Boolean>, visible:
    Boolean) {
  pickerVisible.value = visible
}

private fun planningHeaderLambda4(pickerVisible: MutableState<Boolean>): Boolean = pickerVisible.value

private fun planningHeaderLambda5(pickerVisible: MutableState<Boolean>, visible:
    Boolean) {
  pickerVisible.value = visible
}

// Closes the date picker and moves the planning to the picked date.
private fun planningHeaderLambda9_0(store: SkipperPlanningStore, pickerVisible:
    MutableState<Boolean>, date: LocalDate): Unit {
  // Hiding the picker before goTo keeps it closed even if goTo throws.
  pickerVisible.value = false
  store.goTo(date)
}

private fun planningHeaderLambda10_0_0_0(coroutineScope: CoroutineScope,
    store: SkipperPlanningStore): Unit {
  // launch returns at once; the block runs inside the scope and stops when the scope is cancelled.
  coroutineScope.launch(block = planningHeader5suspendMethod(store))
}
