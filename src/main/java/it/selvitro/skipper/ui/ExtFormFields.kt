/*
 * TEMPORARY (settings branch): the segmented choice of the Ext forms, as the external-services
 * branch writes it at the end of ExtServiceEditScreen.kt. Delete this file once that file is in
 * the build.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl

/** Scelta a segmenti fra coppie (valore, etichetta). */
@Composable
fun ExtChoiceRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    BkSegmentedControl(options.map { (value, label) -> BkSegmentOption(value, label) }, selected, onSelect)
}
