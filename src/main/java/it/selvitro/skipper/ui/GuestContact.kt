/*
 * The guest's name with its contact actions, for rows that list outings. The name opens the
 * client sheet when the phone allows a lookup; the call and WhatsApp icons appear only when the
 * phone (or the quick link) gives a target, and each contact is logged against the outing.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable

/** Nome dell'ospite ([content]) con chiamata e WhatsApp; il nome apre la scheda cliente. */
@Composable
fun GuestContactRow(
    api: SkipperApi,
    guestName: String,
    guestPhone: String?,
    guestWaQuickUrl: String?,
    sourceBookingId: String?,
    content: @Composable () -> Unit,
) {
    val openUrl = rememberOpenUrl()
    val query = ClientSheetQuery.of(guestPhone, null, guestName)
    var sheetQuery by remember { mutableStateOf<ClientSheetQuery?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(if (query != null) Modifier.bkNoRippleClickable { sheetQuery = query } else Modifier) { content() }
        ClientContact.telUri(guestPhone)?.let { tel ->
            ContactIcon(Icons.Filled.Call, "Chiama") {
                openUrl(tel)
                ClientContact.log(api, guestPhone, null, "call", sourceBookingId)
            }
        }
        ClientContact.whatsAppUrl(guestWaQuickUrl, guestPhone)?.let { wa ->
            ContactIcon(Icons.AutoMirrored.Filled.Chat, "WhatsApp") {
                openUrl(wa)
                ClientContact.log(api, guestPhone, null, "whatsapp", sourceBookingId)
            }
        }
    }
    sheetQuery?.let { q -> ClientSheetSheet(api, q) { sheetQuery = null } }
}

/** Il nome dell'ospite; azzurro quando apre la scheda cliente. */
@Composable
fun GuestNameText(text: String, fontSize: Float, clickable: Boolean) {
    Text(
        text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(color = if (clickable) BkColor.azure else BkColor.ink, fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold),
    )
}

@Composable
private fun ContactIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    Icon(icon, description, Modifier.size(16.dp).bkNoRippleClickable(onClick), tint = BkColor.azure)
}
