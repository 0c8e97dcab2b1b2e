/*
 * Renders one calendar outing as a tappable card. It has a status-colored strip on the left edge,
 * a heading row with time, boat, title and amount, optional muted metadata, and a bottom row with
 * the client name, a status pill and an optional WhatsApp action. Texts come from CalendarText,
 * colors from CalendarPalette, and the chat link from ClientContact. Tapping the card calls
 * onOpen, while the WhatsApp pill passes openUrl, the link, api and outing to openOutingWhatsApp.
 * Test tags include outing.id, so each card and its action can be located individually.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.SkipperApi

@Composable
fun CalendarOutingCard(api: SkipperApi, outing: CalendarOuting, onOpen: () -> Unit) {
  // Card di un'uscita: barra colorata a sinistra secondo lo stato,
  // titolo in evidenza, meta in grigio.
  val openUrl = rememberOpenUrl()
  val neutralShape = RoundedCornerShape(16.dp)
  // Only non-null, non-empty parts are joined with " · ". For example, time "09:30", no boat and
  // title "Sunset" give "09:30 · Sunset". If every part is missing, the heading is an empty
  // string.
  val timeText = listOfNotNull(outing.time, outing.boatName, outing.title)
    .filter { it.isNotEmpty() }
    .joinToString(" · ")
  val amount = CalendarText.amount(outing)
  val metadata = CalendarText.meta(outing)
  // Both arguments are null when the outing has no guest. A null result hides the whole WhatsApp
  // action further down.
  val whatsAppUrl = ClientContact.whatsAppUrl(
    outing.guest?.whatsappUrl,
    outing.guest?.phone,
  )
  // The pair is destructured as foreground then background, and both are used only for the status
  // pill.
  val (tagFg, tagBg) = CalendarPalette.tag(outing.status)
  val accent = CalendarPalette.accent(outing.status)
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clip(neutralShape)
      .background(BkColor.card)
      .border(1.dp, BkColor.line, neutralShape)
      .drawBehind {
        // The strip spans the full card height and is 4 dp wide from the left edge. It is drawn
        // over the card background inside the rounded clip, so its corners follow the card. The 16
        // dp start padding keeps the text clear of it.
        drawRect(color = accent, size = size.copy(width = 4.dp.toPx()))
      }
      .calTap { onOpen() }
      .testTag("cal-outing-${outing.id}")
      .padding(start = 16.dp, end = 14.dp, top = 13.dp, bottom = 13.dp),
    verticalArrangement = Arrangement.spacedBy(7.dp),
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Weight 1 gives the heading all leftover width, so the amount keeps its natural width at
      // the right. A long heading wraps to two lines, then ends in an ellipsis.
      Text(
        text = timeText,
        modifier = Modifier.weight(1f),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold),
      )
      if (amount.isNotEmpty()) {
        Text(
          text = amount,
          maxLines = 1,
          style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold),
        )
      }
    }
    if (metadata.isNotEmpty()) {
      Text(
        text = metadata,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium),
      )
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // This weighted row absorbs the free width, which pushes the WhatsApp pill to the right edge
      // of the card.
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // An empty name is treated like a missing one, so no blank text is laid out.
        val clientName = outing.guest?.name?.takeIf { it.isNotEmpty() }
        if (clientName != null) {
          // A non-filling weight lets a long name shrink and ellipsize without stretching. This
          // keeps the status pill right next to it rather than pushed to the far side.
          Text(
            text = clientName,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(color = BkColor.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
          )
        }
        Text(
          text = outing.statusLabel,
          modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(tagBg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
          maxLines = 1,
          style = TextStyle(color = tagFg, fontSize = 11.sp, fontWeight = FontWeight.Bold),
        )
      }
      // The outer row is the clickable area with a 40 dp minimum height, which gives a larger
      // touch target than the smaller visible pill inside it.
      if (whatsAppUrl != null) {
        // Azione WhatsApp a destra, nella stessa riga di cliente e stato.
        Row(
          modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(99.dp))
            .calTap {
              openOutingWhatsApp(openUrl, whatsAppUrl, api, outing)
            }
            .semantics(mergeDescendants = false) {
              contentDescription = "WhatsApp al cliente"
            }
            .testTag("cal-whatsapp-${outing.id}"),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Row(
            modifier = Modifier
              .clip(RoundedCornerShape(99.dp))
              .background(CalendarPalette.freeBg)
              .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // No description is set here because the clickable row already announces the action.
            Icon(
              imageVector = Icons.AutoMirrored.Filled.Chat,
              contentDescription = null,
              modifier = Modifier.size(13.dp),
              tint = CalendarPalette.free,
            )
            Text(
              text = "WhatsApp",
              style = TextStyle(color = CalendarPalette.free, fontSize = 12.sp, fontWeight = FontWeight.Bold),
            )
          }
        }
      }
    }
  }
}
