/*
 * TEMPORARY (settings branch): the form field and the segmented choice of the Ext forms, as the
 * external-services branch writes them at the end of ExtServiceEditScreen.kt. Delete this file
 * once that file is in the build.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl

/**
 * Campo di testo nudo dei form Ext, da mettere dentro un [BkField]: [label] è il segnaposto
 * mostrato finché il campo è vuoto.
 */
@Composable
fun ExtTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    textStyle: TextStyle = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold),
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = singleLine,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(BkColor.azure),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(label, style = textStyle.copy(color = BkColor.faint))
                inner()
            }
        },
    )
}

/** Scelta a segmenti fra coppie (valore, etichetta). */
@Composable
fun ExtChoiceRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    BkSegmentedControl(options.map { (value, label) -> BkSegmentOption(value, label) }, selected, onSelect)
}
