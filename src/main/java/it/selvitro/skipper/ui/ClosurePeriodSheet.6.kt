/*
 * Draws the closure info with Compose: a notice line with a coloured dot, and a month cell whose
 * bar is partly or fully hatched to mark the closed part. Both composables read plain string
 * fields from ClosureNotice and ClosureMonth and share the private colour constants.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.ClosureMonth
import it.selvitro.skipper.data.ClosureNotice

// Colour constants and the composables that draw a closure notice row and a
// month cell of the closure period sheet.

private val ClosureWarn = Color(0xFFD9641E)
private val ClosureClosed = Color(0xFFDFE5EE)
/**
 * The stripe colour is translucent, so the ClosureClosed fill painted first still shows between
 * and under the lines.
 */
private val ClosureStripe = Color(0x240B1F3B)

@Composable
private fun NoticeRow(notice: ClosureNotice) {
    Row(
        modifier = Modifier.testTag("closure-notice"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The dot is BkColor.ok only when tone equals "ok" exactly; any other value, including an
        // empty string, gets ClosureWarn. The 5dp top padding moves it down, because the row
        // aligns children to the top.
        Box(
            modifier = Modifier
                .padding(top = 5.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(if (notice.tone == "ok") BkColor.ok else ClosureWarn)
        )
        Text(
            notice.text,
            style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        )
    }
}

@Composable
private fun MonthCell(month: ClosureMonth, modifier: Modifier) {
    // The caller's modifier sets the cell's size and weight; the bar inside always fills that
    // width.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        val shape = RoundedCornerShape(6.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(22.dp)
                .clip(shape)
                .background(BkColor.fieldBg)
                .border(1.dp, BkColor.line, shape)
        ) {
            // A fill of exactly "full" covers the whole bar; any other value covers half.
            // CenterEnd keeps that half on the right.
            Canvas(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(if (month.fill == "full") 1f else 0.5f)
                    .align(Alignment.CenterEnd),
            ) {
                drawRect(color = ClosureClosed)
                // Diagonal hatching across the closed part
                var x = -size.height
                // Starting at -height makes the first 45° line begin left of the canvas, so the
                // left corner is hatched too. For example, with a height of 60px the first line
                // runs from (-60,60) to (0,0).
                while (x < size.width) {
                    drawLine(ClosureStripe, Offset(x, size.height), Offset(x + size.height, 0f), strokeWidth = 3.dp.toPx())
                    // The step is converted with the current density, so the stripe spacing stays
                    // the same in dp across screens.
                    x += 8.dp.toPx()
                }
            }
        }
        // The label is shown in upper case and kept to one line.
        Text(
            month.label.uppercase(),
            maxLines = 1,
            style = TextStyle(color = BkColor.faint, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        )
    }
}
