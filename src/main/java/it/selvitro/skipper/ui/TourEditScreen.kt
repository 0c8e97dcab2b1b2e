/*
 * Edits one Tour product, either a new one or one loaded by id, and sends its changes to
 * SkipperApi. `load` fills `boats`, `form` and `status` from `productDetail`. Each field edit
 * replaces `form` with a copy. `save` validates, then creates or updates and reloads from the
 * backend. `togglePublish` changes only `status`. Every change to `currentId` switches the screen
 * from create mode to edit mode: the title, the button label, the save call and the visibility of
 * the publishing section all follow it. Content shows only once the first load has finished
 * without error.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.BoatProductBoat
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperApiException
import kotlinx.coroutines.launch

/**
 * Scheda di un servizio Tour, in creazione o in modifica: senza `productId`
 * è una creazione, con un id riapre un servizio esistente.
 *
 * La griglia prezzi mostra una riga per barca della flotta, con porto di
 * partenza e netto: il prezzo pubblico non si calcola qui. Una riga senza
 * netto si salva lo stesso, ma il servizio non si pubblica finché manca un
 * prezzo.
 *
 * Pubblicare o togliere dal pubblico è un comando separato dal salvataggio,
 * disponibile solo su un servizio già salvato.
 */
@Composable
fun TourEditScreen(api: SkipperApi, productId: String?, onBack: () -> Unit, onSaved: () -> Unit) {
  StatusBarIcons(dark = false)
  val haptic = rememberBkHaptic()
  val scope = rememberCoroutineScope()

  // Held as an immutable value and replaced through `copy` on every edit, so each change triggers
  // recomposition.
  var form by remember { mutableStateOf(TourForm()) }
  var boats by remember { mutableStateOf<List<BoatProductBoat>>(emptyList()) }
  // Starts from `productId`, and after the first successful create it takes the id the backend
  // returned, so later saves go to `saveProduct` instead of `createProduct`.
  var currentId by remember { mutableStateOf(productId) }
  // Stays null until a load returns a product, and is compared literally with "published" both for
  // the chip and for the flag passed to `toInput`.
  var status by remember { mutableStateOf<String?>(null) }
  var loading by remember { mutableStateOf(true) }
  var loadError by remember { mutableStateOf<String?>(null) }
  var saving by remember { mutableStateOf(false) }
  var publishing by remember { mutableStateOf(false) }
  var saveError by remember { mutableStateOf<String?>(null) }
  var publishError by remember { mutableStateOf<String?>(null) }
  var toast by remember { mutableStateOf<BkToastData?>(null) }

  // Without an id it asks `productDetail` for "new". The form is rebuilt from the product, its
  // prices and the fleet's boat ids. On failure the previous `form` and `boats` stay as they were
  // and only `loadError` changes.
  suspend fun load(id: String?) {
    try {
      val res = api.productDetail(id ?: "new")
      boats = res.boats
      form = tourFormFrom(res.product, res.prices, res.boats.map { it.id })
      status = res.product?.status
      loadError = null
    } catch (e: Exception) {
      loadError = e.message ?: "Errore di caricamento."
    }
    // Cleared on both paths and never set back to true. A reload after saving therefore runs
    // without the spinner, but a failed reload still replaces the whole screen with the error
    // state.
    loading = false
  }

  // Keyed on `productId` only, so a `currentId` gained through create does not rerun this effect.
  LaunchedEffect(productId) { load(productId) }

  fun save() {
    // Blocks a second save while one is in flight. The button is also disabled through `saving`,
    // but this guard also covers calls made before recomposition.
    if (saving) return
    // `validate` returns an error message or null. A message stops the save before any network
    // call and is shown under the button.
    form.validate()?.let {
      saveError = it
      haptic(false)
      return
    }
    saving = true
    saveError = null
    scope.launch {
      try {
        // The choice between create and update follows `currentId`. The current published state is
        // passed along, so saving sends the form together with whether the product is live.
        val res =
            if (currentId == null) api.createProduct(form.toInput(status == "published"))
            else api.saveProduct(currentId!!, form.toInput(status == "published"))
        // A response without an id keeps the existing one. For example, creating returns id "t1",
        // so `currentId` becomes "t1" and the next tap calls `saveProduct("t1", …)`.
        currentId = res.id ?: currentId
        status = res.status
        // Ricarica la scheda da ciò che il backend ha salvato.
        currentId?.let { load(it) }
        toast = BkToastData("Servizio salvato.", BkChipTone.Ok)
        haptic(true)
        onSaved()
      } catch (e: Exception) {
        saveError = e.message ?: "Salvataggio non riuscito."
        haptic(false)
      }
      // Reached after both success and failure, so the button always becomes usable again.
      saving = false
    }
  }

  // Does nothing on an unsaved product or while another publish request is running. The toggle
  // therefore only takes effect once a `currentId` exists.
  fun togglePublish(publish: Boolean) {
    val id = currentId ?: return
    if (publishing) return
    publishing = true
    publishError = null
    scope.launch {
      try {
        api.publishProduct(id, publish)
        // `status` is set locally from the request instead of being reloaded, so the chip and the
        // toggle flip as soon as the call returns.
        status = if (publish) "published" else "draft"
        toast =
            BkToastData(
                if (publish) "Servizio online." else "Servizio tolto dal pubblico.",
                BkChipTone.Ok,
            )
        haptic(true)
        onSaved()
      } catch (e: SkipperApiException.NotReady) {
        // The backend lists what the product still lacks, one item per line under its message.
        publishError = (listOfNotNull(e.message) + e.missing).joinToString("\n")
        haptic(false)
      } catch (e: Exception) {
        publishError = e.message ?: "Pubblicazione non riuscita."
        haptic(false)
      }
      publishing = false
    }
  }

  val insets = WindowInsets.statusBars.asPaddingValues()
  val nav = WindowInsets.navigationBars.asPaddingValues()

  Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().background(BkColor.screen).padding(top = insets.calculateTopPadding())) {
        BkAppBar(
            title = if (currentId == null) "Nuovo servizio" else "Scheda servizio",
            onBack = onBack,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        )
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)

      // `return@Column` ends the column's content early, so while loading only the app bar, the
      // divider and the spinner are drawn.
      if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          CircularProgressIndicator(color = BkColor.azure)
        }
        return@Column
      }
      // A failed load, including a reload after saving, hides the form and shows only the error
      // message.
      if (loadError != null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          BkEmptyState(
              icon = Icons.Filled.Explore,
              title = "Impossibile aprire il servizio",
              message = loadError,
          )
        }
        return@Column
      }

      // The bottom padding adds the navigation bar height to 28 dp, and `imePadding` keeps the
      // lower fields reachable above the keyboard.
      Column(
          modifier = Modifier.fillMaxSize()
              .verticalScroll(rememberScrollState())
              .imePadding()
              .padding(horizontal = 18.dp)
              .padding(top = 14.dp, bottom = 28.dp + nav.calculateBottomPadding()),
          verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {

        // Pubblicazione: solo su un servizio già salvato.
        if (currentId != null) {
          // The chip is green only for "published". Every other status, including null, uses the
          // amber tone.
          CatalogSection(
              title = "In vendita",
              trailing = {
                BkChip(
                    text = productStatusLabel(status),
                    tone = if (status == "published") BkChipTone.Ok else BkChipTone.Amber,
                )
              },
          ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
              // The toggle reflects `status` and passes the requested new state straight to
              // `togglePublish`, with no local optimistic change.
              CatalogToggleRow(
                  title = "Online sul sito",
                  on = status == "published",
                  onChange = { togglePublish(it) },
                  sub = "Serve un netto su ogni riga e almeno una barca già online.",
              )
              if (publishing) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = BkColor.azure)
              }
              CatalogError(text = publishError)
            }
          }
        }

        CatalogSection(title = "Servizio") {
          Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BkField("Nome") {
              CatalogTextField(
                  value = form.name,
                  onValueChange = {
                    form = form.copy(name = it)
                    saveError = null
                  },
                  placeholder = "Es. Capri da Amalfi",
              )
            }
            BkSegmentedControl(
                options = SERVICE_TYPES.map { (id, label) -> BkSegmentOption(id, label) },
                selected = form.serviceType,
                onSelect = { form = form.copy(serviceType = it) },
            )
            BkField("Destinazione") {
              CatalogTextField(
                  value = form.destination,
                  onValueChange = { form = form.copy(destination = it) },
                  placeholder = "Es. Capri",
              )
            }
            BkField("Partenza principale") {
              CatalogTextField(
                  value = form.departurePoint,
                  onValueChange = { form = form.copy(departurePoint = it) },
                  placeholder = "Es. Amalfi",
              )
            }
            BkField("Descrizione") {
              CatalogTextField(
                  value = form.description,
                  onValueChange = { form = form.copy(description = it) },
                  placeholder = "Com'è questa uscita, cosa la rende diversa…",
                  singleLine = false,
              )
            }
            BkField("Itinerario") {
              CatalogTextField(
                  value = form.itinerary,
                  onValueChange = { form = form.copy(itinerary = it) },
                  placeholder = "Le tappe, una per riga",
                  singleLine = false,
              )
            }
          }
        }

        // Listino per barca: una riga per barca della flotta, con porto di
        // partenza, netto, durata e miglia.
        CatalogSection(
            title = "Listino per barca",
            foot =
                "Netto per barca e porto di partenza: il prezzo pubblico lo calcola SelviTro.",
        ) {
          Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // An empty price list shows only this hint. No rows can be added from this screen.
            if (form.prices.isEmpty()) {
              Text(
                  "Nessuna barca in flotta: aggiungi prima una barca, poi il suo prezzo qui.",
                  style =
                      TextStyle(
                          color = BkColor.muted,
                          fontSize = 13.sp,
                          fontWeight = FontWeight.Medium,
                      ),
              )
            }
            // Rows are matched to boats by `boatId`. A row whose boat is not in `boats` is still
            // shown, under the generic name "Barca".
            form.prices.forEachIndexed { index, row ->
              val boatName = boats.firstOrNull { it.id == row.boatId }?.name ?: "Barca"
              PriceMatrixRow(
                  boatName = boatName,
                  row = row,
                  onChange = { updated ->
                    form = form.copy(prices = form.prices.toMutableList().also { it[index] = updated })
                  },
              )
            }
            // The count comes from the form on every recomposition, so the warning updates as a
            // departure port is typed or cleared, and the singular or plural wording follows the
            // number.
            val dropped = form.droppedRows().size
            if (dropped > 0) {
              Text(
                  "$dropped ${if (dropped == 1) "riga senza porto di partenza non verrà salvata" else "righe senza porto di partenza non verranno salvate"}.",
                  style =
                      TextStyle(
                          color = BkColor.faint,
                          fontSize = 12.sp,
                          fontWeight = FontWeight.SemiBold,
                      ),
              )
            }
            // Shown in amber because these rows do reach the backend, unlike the dropped rows
            // counted above, yet the publish toggle warns that every row needs a net price.
            val noNet = form.rowsWithoutNet().size
            if (noNet > 0) {
              Text(
                  "$noNet ${if (noNet == 1) "riga è senza netto" else "righe sono senza netto"}: si salvano, ma il servizio non si pubblica finché manca un prezzo.",
                  style =
                      TextStyle(
                          color = BkColor.amber,
                          fontSize = 12.sp,
                          fontWeight = FontWeight.SemiBold,
                      ),
              )
            }
          }
        }

        // The label follows `currentId`. While saving, the button is dimmed to 0.85, shows its
        // loading state and rejects taps.
        BkPrimaryButton(
            text = if (currentId == null) "Crea il servizio" else "Salva",
            onClick = { save() },
            modifier = Modifier.padding(top = 2.dp).alpha(if (saving) 0.85f else 1f),
            loading = saving,
            enabled = !saving,
        )
        CatalogError(text = saveError)
      }
    }

    // Declared after the column inside the same Box, so it draws on top of the content at the
    // bottom, above the navigation bar. Dismissing it clears `toast`.
    BkToast(
        data = toast,
        onDismiss = { toast = null },
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = nav.calculateBottomPadding() + 18.dp),
    )
  }
}

// --- Griglia prezzi -------------------------------------------------------

@Composable
private fun PriceMatrixRow(boatName: String, row: PriceRowForm, onChange: (PriceRowForm) -> Unit) {
  // Holds no state of its own. Every edit hands a copy of `row` with one field changed to
  // `onChange`, which writes it back into the form by index.
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      BkLabel(text = boatName, modifier = Modifier.weight(1f), color = BkColor.ink)
      // The chip needs a net price that does not parse and a filled port. A net of "600" shows no
      // chip, an empty net with the port "Amalfi" shows it, and an empty net with a blank port
      // shows nothing, since that row is counted among the dropped ones.
      if (parseDecimalInput(row.netPrice) == null && row.departurePoint.isNotBlank()) {
        BkChip(text = "senza netto", tone = BkChipTone.Amber)
      }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      Box(Modifier.weight(1f)) {
        BkField("Parte da") {
          CatalogTextField(
              value = row.departurePoint,
              onValueChange = { onChange(row.copy(departurePoint = it)) },
              placeholder = "manca il porto",
          )
        }
      }
      Box(Modifier.weight(1f)) {
        // The value is kept as raw text. The decimal keyboard only guides input, and parsing
        // happens through `parseDecimalInput`, as the chip check above does.
        BkField("Netto (€)") {
          CatalogTextField(
              value = row.netPrice,
              onValueChange = { onChange(row.copy(netPrice = it)) },
              placeholder = "Es. 600",
              keyboardType = KeyboardType.Decimal,
          )
        }
      }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      Box(Modifier.weight(1f)) {
        BkField("Durata") {
          CatalogTextField(
              value = row.duration,
              onValueChange = { onChange(row.copy(duration = it)) },
              placeholder = "Es. 7h",
          )
        }
      }
      Box(Modifier.weight(1f)) {
        // Like the net price, this value is stored as text, and the decimal keyboard does not stop
        // other characters from being entered.
        BkField("Miglia") {
          CatalogTextField(
              value = row.distanceNm,
              onValueChange = { onChange(row.copy(distanceNm = it)) },
              placeholder = "Es. 16",
              keyboardType = KeyboardType.Decimal,
          )
        }
      }
    }
    HorizontalDivider(thickness = 1.dp, color = BkColor.line)
  }
}
