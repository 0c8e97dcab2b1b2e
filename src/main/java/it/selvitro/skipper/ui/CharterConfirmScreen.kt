/*
 * Shows a charter request reached through a link and lets the skipper accept or decline it. When
 * the link arrives, the request details are loaded off the main thread into compose state, and
 * failures become an error message. While neither details nor an error exist, a spinner is shown.
 * Once details exist, a pending request offers confirm and decline buttons that post the choice
 * and replace the buttons with an outcome text. Any other request state shows a read-only status
 * line.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.SkipperConfig
import it.selvitro.skipper.push.CharterConfirmApi
import it.selvitro.skipper.push.CharterConfirmInfo
import it.selvitro.skipper.push.CharterConfirmResult
import it.selvitro.skipper.push.SkipperCharterLink

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Conferma disponibilità per una richiesta charter.
 */
@Composable
fun CharterConfirmScreen(
    link: SkipperCharterLink,
    onClose: () -> Unit,
    api: CharterConfirmApi = remember { CharterConfirmApi(SkipperConfig.apiBase) },
) {
    // Keyed on link, so the details, the error and the outcome are reset whenever a different link
    // is shown.
    var info by remember(link) { mutableStateOf<CharterConfirmInfo?>(null) }
    var error by remember(link) { mutableStateOf<String?>(null) }
    var result by remember(link) { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Marks the request busy, sends the choice on the IO dispatcher and turns the reply into text
    // with resultText. An invalid link or a missing request reads as in the load below; any other
    // exception becomes a retry message. busy is cleared afterwards, so the buttons are enabled
    // again if no outcome text hides them.
    fun act(confirm: Boolean): Job = scope.launch {
        busy = true
        result = try {
            resultText(withContext(Dispatchers.IO) { api.act(link, confirm) })
        } catch (e: CharterConfirmApi.InvalidLink) {
            "Link non valido o scaduto. Contatta Seawind: +39 000 000 0000"
        } catch (e: CharterConfirmApi.NotFound) {
            "Richiesta non trovata."
        } catch (e: Exception) {
            "Connessione assente: riprova."
        }
        busy = false
    }

    // Restarts when link changes, and compose cancels the previous load. The specific API
    // exceptions must be caught before the generic Exception, or they would all show the
    // connection message.
    LaunchedEffect(link) {
        try {
            info = withContext(Dispatchers.IO) { api.load(link) }
        } catch (e: CharterConfirmApi.InvalidLink) {
            error = "Link non valido o scaduto. Contatta Seawind: +39 000 000 0000"
        } catch (e: CharterConfirmApi.NotFound) {
            error = "Richiesta non trovata."
        } catch (e: Exception) {
            error = "Connessione assente: riprova."
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("screen.charterConfirm"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The title shows the request reference only once details are loaded, and a generic title
        // before that.
        Row(Modifier.fillMaxWidth()) {
            Text(
                info?.let { "Richiesta #${it.ref}" } ?: "Richiesta charter",
                Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = onClose, content = CharterConfirmScreenTexts.closeButtonText)
        }

        // The details win over an error, and an error wins over the loading spinner. The spinner
        // therefore shows only while both are still null.
        val i = info
        when {
            i != null -> {
                Text("Conferma la disponibilità per questa uscita.", color = Color.Gray)

                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF3F6FB), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Line("Barca", i.boatName ?: "—")
                    Line("Data", i.date ?: "—")
                    Line("Ospiti", i.guests?.toString() ?: "—")
                    // toInt() drops any fraction, so a total of 1250.9 is shown as €1250.
                    Line("Prezzo cliente", "€${i.priceTotal.toInt()}")
                    // The net row is hidden when the net is zero or negative.
                    if (i.priceNet > 0) Line("Il tuo netto", "€${i.priceNet.toInt()} (saldo a bordo)")
                    i.port?.let { Line("Porto", it) }
                    // Both a null message and a whitespace-only message are skipped.
                    i.message?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = Color.Gray, fontSize = 13.sp)
                    }
                }

                when {
                    // The outcome is checked first because the details are not reloaded after
                    // acting. Without this order, a request that still reads "pending" would show
                    // the buttons again.
                    result != null -> Text(
                        result!!,
                        Modifier.testTag("charter.result"),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Any state other than exactly "pending" is treated as already handled, and no
                    // action is offered.
                    i.state != "pending" -> Text(
                        stateText(i.state, i.status),
                        Modifier.testTag("charter.state"),
                        fontWeight = FontWeight.SemiBold,
                    )
                    else -> {
                        // Both buttons read the same busy flag, so neither can start a second
                        // request while one is in flight.
                        BkPrimaryButton(
                            "Sì, confermo",
                            { act(true) },
                            Modifier.testTag("charter.confirm"),
                            loading = busy,
                        )
                        TextButton(
                            onClick = { act(false) },
                            Modifier.fillMaxWidth().testTag("charter.decline"),
                            enabled = !busy,
                            content = CharterConfirmScreenTexts.declineButtonText,
                        )
                    }
                }
            }
            error != null -> Text(
                error!!,
                Modifier.testTag("charter.error"),
                color = Color(0xFFE05252),
            )
            else -> {
                // The spacer only pushes the spinner down from the title row.
                Spacer(Modifier.padding(top = 40.dp))
                CircularProgressIndicator()
            }
        }
    }
}

/**
 * Known states get a fixed sentence. Any other state shows the raw status, for example state
 * "expired" with status "x" gives "…(stato: x)".
 */
fun stateText(state: String, status: String): String = when (state) {
    "confirmed" -> "Già confermata ✓ Il cliente ha ricevuto il link per l'acconto."
    "declined" -> "Rifiutata: Seawind propone un'alternativa al cliente."
    else -> "Richiesta già gestita da Seawind (stato: $status)."
}

/**
 * An unknown outcome falls back to the server's detail text. It uses a generic retry message when
 * detail is null.
 */
fun resultText(r: CharterConfirmResult): String = when (r.outcome) {
    "confirmed" -> "Confermata ✓ Il cliente riceve il link per l'acconto."
    "declined" -> "Rifiutata: Seawind propone un'alternativa al cliente."
    "manual" -> "Ricevuto: Seawind completa la conferma a mano."
    "already_handled" -> "Richiesta già gestita."
    else -> r.detail ?: "Errore temporaneo: riprova tra qualche secondo."
}

/**
 * Draws one label/value row of the details card.
 */
@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // The label takes all remaining width, which pushes the value to the right edge.
        Text(label, Modifier.weight(1f), color = Color.Gray, fontSize = 14.sp)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
