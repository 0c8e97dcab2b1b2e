/*
 * Shows a modal bottom sheet where the user proposes a new catalog entry and sends it through
 * SkipperApi.proposeCatalogItem. The entry is either a departure port or a destination reached
 * from target.from. The typed name, the optional meeting point, the sending flag and the error
 * message live in remembered Compose state. Each recomposition derives the trimmed name, titles,
 * placeholders and hint from that state and from target.kind. The send button starts the request
 * in the composition's coroutine scope, passes the response and the trimmed name to onDone on
 * success, and shows any exception message inline.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.ProposeResponse
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProposeCatalogSheet(
  api: SkipperApi,
  target: ProposeCatalogTarget,
  onDismiss: () -> Unit,
  onDone: (ProposeResponse, String) -> Unit,
) {
  // The scope is tied to the composition, so a request still running when the sheet leaves
  // composition is cancelled with it.
  val scope = rememberCoroutineScope()
  // With the partially expanded state skipped, the sheet opens straight to full height.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  var name by remember { mutableStateOf("") }
  var meeting by remember { mutableStateOf("") }
  var isSending by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  val isDeparture = target.kind == ProposeCatalogTarget.Kind.Departure
  // The trimmed name is recomputed on every recomposition, so the hint, the button's alpha and
  // enabled state, and send() all judge the same value.
  val trimmed = name.trim()
  // For a departure the label follows the typed name, so "  Cetara " gives "da Cetara", and it
  // falls back to "qui" while the name is blank. A destination instead names its source port, or a
  // fixed phrase when target.from is null.
  val fromLabel = if (isDeparture) {
    if (trimmed.isEmpty()) "qui" else "da $trimmed"
  } else {
    "da ${target.from?.name ?: "questo porto"}"
  }
  val hint = "Puoi già mettere i prezzi $fromLabel: vanno online appena " +
      (if (isDeparture) "l'imbarco è approvato" else "la destinazione è approvata") + "."

  fun send() {
    // A blank name or a request already in flight makes the call a no-op, the same rule the
    // button's enabled flag applies.
    if (trimmed.isEmpty() || isSending) return
    isSending = true
    // The meeting text is read before launching, so the request carries the value present at tap
    // time.
    val trimmedMeeting = meeting.trim()
    scope.launch {
      try {
        // The meeting point goes out only for departures, and only when it is not blank. The
        // departure id goes out only for destinations, and is null when target.from is null.
        val res = api.proposeCatalogItem(
          kind = target.kind.wire,
          name = trimmed,
          meeting = if (isDeparture && trimmedMeeting.isNotEmpty()) trimmedMeeting else null,
          fromDepartureId = if (isDeparture) null else target.from?.id,
        )
        onDone(res, trimmed)
      } catch (e: Exception) {
        // An exception without a message falls back to a generic retry text. The message stays
        // shown until the name field is edited.
        error = e.message ?: "Invio non riuscito, riprova."
      } finally {
        // Clearing the flag here re-enables the button after both success and failure.
        isSending = false
      }
    }
  }

  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    containerColor = BkColor.card,
    modifier = Modifier.testTag("listino-propose-sheet"),
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .imePadding()
        .padding(start = 18.dp, end = 18.dp, bottom = 24.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = if (isDeparture) "Proponi un imbarco" else "Proponi una destinazione",
          style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold),
          modifier = Modifier.weight(1f),
        )
        Text(
          text = "Annulla",
          style = TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
          modifier = Modifier.bkNoRippleClickable(onDismiss),
        )
      }
      Text(
        text = if (isDeparture) "Lo controlliamo noi e, se va bene, lo trovano tutti gli skipper."
        else "La controlliamo noi e, se va bene, la trovano tutti gli skipper, da ogni porto.",
        style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
      )

      BkField(if (isDeparture) "Nome del porto" else "Destinazione") {
        CatalogTextField(
          value = name,
          onValueChange = { name = it; error = null },
          placeholder = if (isDeparture) "Es. Cetara" else "Es. Grotta dello Smeraldo",
          modifier = Modifier.testTag("listino-propose-name"),
        )
      }
      if (isDeparture) {
        BkField("Punto di incontro (facoltativo)") {
          CatalogTextField(
            value = meeting,
            onValueChange = { meeting = it },
            placeholder = "Es. Molo del porto, lato pescherecci",
            modifier = Modifier.testTag("listino-propose-meeting"),
          )
        }
      }

      Text(
        text = hint,
        style = TextStyle(color = BkColor.faint, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
      )
      CatalogError(error)

      // While the name is blank the button is dimmed to half opacity and disabled. It is also
      // disabled while a request runs, when loading shows progress.
      BkPrimaryButton(
        text = "Invia proposta",
        onClick = { send() },
        modifier = Modifier
          .testTag("listino-propose-send")
          .alpha(if (trimmed.isEmpty()) 0.5f else 1f),
        loading = isSending,
        enabled = trimmed.isNotEmpty() && !isSending,
      )
    }
  }
}
