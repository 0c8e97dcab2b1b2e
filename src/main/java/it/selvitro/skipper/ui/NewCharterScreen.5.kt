/*
 * Renders a single-line, full-width text input that shows a faint placeholder while empty. The
 * caller owns the text: it passes the current value in and gets each edit through the callback.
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

@Composable
private fun CharterTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // One style serves the typed text and the placeholder, so both match in size and weight and
    // differ only in colour.
    val textStyle = TextStyle(
        fontSize = 14.5.sp,
        fontWeight = FontWeight.SemiBold,
        color = BkColor.ink,
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            autoCorrectEnabled = false,
        ),
        cursorBrush = SolidColor(BkColor.azure),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { innerTextField ->
            Box {
                // The placeholder is drawn first in the same Box, so it sits under the field and
                // disappears once a character is typed.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        style = textStyle.copy(color = BkColor.faint),
                    )
                }
                // The decoration box must call this, or no editable text or cursor appears.
                innerTextField()
            }
        },
    )
}
