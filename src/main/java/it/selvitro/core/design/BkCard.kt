/*
 * Cards: a white surface with a hairline border. BkCard pads and stacks its content. A selected
 * card gets an azure border and tint.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BkCard(
    modifier: Modifier = Modifier,
    corner: Dp = BkRadius.card,
    selected: Boolean = false,
    /** Disegna sotto il contenuto una griglia leggera, come una carta nautica. */
    showInteriorGrid: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(corner)
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) BkColor.ghostBg else BkColor.card)
            .then(if (showInteriorGrid) Modifier.chartGrid() else Modifier)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) BkColor.azure else BkColor.line, shape)
            .padding(14.dp),
        content = content,
    )
}

// Griglia a passo fisso, appena visibile sul bianco.
private fun Modifier.chartGrid(): Modifier = drawBehind {
    val step = 18.dp.toPx()
    val stroke = 1.dp.toPx()
    val color = BkColor.line.copy(alpha = 0.45f)
    var x = step
    while (x < size.width) {
        drawLine(color, Offset(x, 0f), Offset(x, size.height), stroke)
        x += step
    }
    var y = step
    while (y < size.height) {
        drawLine(color, Offset(0f, y), Offset(size.width, y), stroke)
        y += step
    }
}
