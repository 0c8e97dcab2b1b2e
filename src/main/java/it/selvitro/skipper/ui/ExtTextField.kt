/*
 * The plain text input of the forms: no box of its own (BkField or the caller draws it), a faint
 * placeholder while empty. The caller owns the text: it passes the current value in and gets each
 * edit through the callback.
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

/** Campo di testo dei moduli; [textStyle] vale anche per il segnaposto, in [BkColor.faint]. */
@Composable
fun ExtTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    textStyle: TextStyle = TextStyle(fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, color = BkColor.ink),
    modifier: Modifier = Modifier,
    minLines: Int = 1,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        minLines = minLines,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(BkColor.azure),
        modifier = modifier.fillMaxWidth(),
        decorationBox = { innerTextField ->
            Box {
                if (value.isEmpty()) Text(placeholder, style = textStyle.copy(color = BkColor.faint))
                innerTextField()
            }
        },
    )
}
