/*
 * Form building blocks. BkLabel is the small section or field caption. BkField puts a caption over
 * a field box and lets the caller draw the bare text field inside it. BkPickerField and
 * BkDateField are tappable boxes with the caption inside: the first opens a menu of options, the
 * second a calendar, and both report the choice through the caller's callbacks.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

private val FieldShape = RoundedCornerShape(BkRadius.field)

/** Sfondo, bordo e padding comuni a tutti i campi. */
private fun Modifier.fieldBox(): Modifier = this
    .fillMaxWidth()
    .heightIn(min = 48.dp)
    .clip(FieldShape)
    .background(BkColor.fieldBg)
    .border(1.dp, BkColor.line, FieldShape)

/** Didascalia di sezione o di campo. */
@Composable
fun BkLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = BkColor.muted,
) {
    Text(
        text,
        modifier = modifier,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(color = color, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp),
    )
}

/** Didascalia sopra un riquadro di input; [content] disegna il campo di testo vero e proprio. */
@Composable
fun BkField(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        BkLabel(label)
        Box(
            Modifier.fieldBox().padding(horizontal = 14.dp, vertical = 13.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            content()
        }
    }
}

/** Voce di un [BkPickerField]; [onClick] viene chiamato quando la si sceglie. */
class BkPickerOption(
    val label: String,
    val selected: Boolean = false,
    val onClick: () -> Unit,
)

/**
 * Campo a scelta: mostra [value] e apre un menu con [options]. Con la lista vuota il menu mostra
 * [emptyMessage].
 */
@Composable
fun BkPickerField(
    label: String,
    value: String,
    options: List<BkPickerOption>,
    modifier: Modifier = Modifier,
    emptyMessage: String? = null,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        TappableFieldBox(label, value, Icons.Filled.KeyboardArrowDown) { expanded = true }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = BkColor.card,
        ) {
            if (options.isEmpty()) {
                DropdownMenuItem(
                    text = { Text(emptyMessage ?: "Nessuna opzione", color = BkColor.faint, fontSize = 14.sp) },
                    onClick = {},
                    enabled = false,
                )
            }
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            option.label,
                            color = if (option.selected) BkColor.azure2 else BkColor.ink,
                            fontSize = 14.5.sp,
                            fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Medium,
                        )
                    },
                    trailingIcon = if (option.selected) {
                        { Icon(Icons.Filled.Check, contentDescription = null, tint = BkColor.azure) }
                    } else {
                        null
                    },
                    onClick = {
                        expanded = false
                        option.onClick()
                    },
                )
            }
        }
    }
}

private val IsoDate = DateTimeFormatter.ISO_LOCAL_DATE
private val ShownDate = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ITALIAN)

/**
 * Campo data. [value] è una data ISO (yyyy-MM-dd), oppure null o vuoto se non scelta; la scelta
 * dal calendario arriva a [onValueChange] nello stesso formato.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BkDateField(
    label: String,
    value: String?,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val date = value?.let { runCatching { LocalDate.parse(it, IsoDate) }.getOrNull() }
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        TappableFieldBox(label, date?.format(ShownDate) ?: "Scegli la data", Icons.Filled.DateRange) { open = true }
    }
    if (open) {
        // Il DatePicker lavora in millisecondi UTC a mezzanotte.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = date?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { millis ->
                        onValueChange(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().format(IsoDate))
                    }
                    open = false
                }) { Text("OK", color = BkColor.azure, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) { Text("Annulla", color = BkColor.muted) }
            },
        ) {
            DatePicker(state)
        }
    }
}

/** Riquadro cliccabile con didascalia interna, valore e icona a destra. */
@Composable
private fun TappableFieldBox(label: String, value: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier
            .fieldBox()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(label, style = TextStyle(color = BkColor.faint, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
            Text(
                value,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = BkColor.muted)
    }
}
