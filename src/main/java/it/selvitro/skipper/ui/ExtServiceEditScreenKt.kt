/*
 * Private one-line setters, each assigning its argument to a Compose state holder the caller
 * passes in, so callers update screen state through a function call rather than writing the holder
 * directly. None of them keeps state of its own: every write goes to the holder it is given, and
 * Compose readers of that holder see the new value on their next recomposition.
 */
package it.selvitro.skipper.ui

import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.Counterpart

// Small state-setter helpers that write values into Compose state.

private fun setCounterparts(state: androidx.compose.runtime.MutableState<List<Counterpart>>, list: List<Counterpart>) { state.value = list }

/**
 * The whole list is replaced with the reference passed in, without merging with or copying the
 * previous contents; an empty list clears the rows.
 */
private fun setBoatProducts(state: androidx.compose.runtime.MutableState<List<BoatProductRow>>, list: List<BoatProductRow>) { state.value = list }

/**
 * The text setters are identical apart from their names; any String, including an empty one,
 * overwrites the previous value unconditionally.
 */
private fun setText11(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText14(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText17(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText20(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText23(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText26(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText29(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText32(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText35(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

/**
 * MutableIntState stores a primitive Int through intValue, avoiding the boxing a MutableState<Int>
 * would need; no range check is done, so negative or out-of-range indexes are stored as given.
 */
private fun setIndex38(state: androidx.compose.runtime.MutableIntState, i: Int) { state.intValue = i }

private fun setText41(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText44(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText47(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

/**
 * This index setter behaves like the one above: the value is written unchecked.
 */
private fun setIndex50(state: androidx.compose.runtime.MutableIntState, i: Int) { state.intValue = i }

private fun setText53(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText56(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText59(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText62(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText65(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText68(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText71(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText74(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText77(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

private fun setText83(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }

/**
 * The parameter is non-null while the holder is nullable, so this helper can only show a toast and
 * never clear it back to null.
 */
private fun setToast(state: androidx.compose.runtime.MutableState<BkToastData?>, data: BkToastData) { state.value = data }

private fun setText89(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
