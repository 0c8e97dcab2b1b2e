/*
 * Holds the editable state of a price-list grid keyed by departure, destination and duration,
 * seeded from a server response and turned back into cells to send. Typed prices live in texts,
 * apart from the original cells. setNetText and setRow record touched rows and switch rows on; the
 * validity checks read those sets, and cellsToSend merges untouched originals with recomputed
 * cells. Which departures are shown and expanded is kept alongside and can be carried over from a
 * previous state with keepLayout.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.data.ListinoCell
import it.selvitro.skipper.data.ListinoResponse
import java.util.Locale
import kotlin.math.round

/** In-memory edit state for a price list form. */
class ListinoFormState private constructor(
    departures: List<CatalogItem>,
    destinations: List<CatalogItem>,
    private val original: List<ListinoCell>,
    private val texts: MutableMap<ListinoCellKey, String>,
    private val rowsOn: MutableSet<ListinoRowKey>,
    private val touched: MutableSet<ListinoRowKey>,
    private val edited: MutableSet<ListinoCellKey>,
    private val originalByKey: Map<ListinoCellKey, ListinoCell>,
    private val visible: MutableSet<String>,
    private val open: MutableSet<String>,
) {
    /**
     * Seeds texts from each cell's net and turns on every row that has an active cell; nothing
     * starts as touched or edited, so hasEdits is false until the user acts.
     */
    constructor(response: ListinoResponse) : this(
        departures = response.departures,
        destinations = response.destinations,
        original = response.cells,
        texts = mutableMapOf(),
        rowsOn = mutableSetOf(),
        touched = mutableSetOf(),
        edited = mutableSetOf(),
        originalByKey = indexByKey(response.cells),
        visible = mutableSetOf(),
        open = mutableSetOf(),
    ) {
        response.cells.forEach { cell ->
            val key = ListinoCellKey(cell)
            // Cells with a null net get no text entry, so netText returns an empty string for
            // them.
            cell.net?.let { texts[key] = formatNet(it) }
            if (cell.active) rowsOn.add(key.row)
        }
        val rejectedIds = response.departures.filter { it.isRejected }.map { it.id }.toSet()
        // Only departures that already have cells are shown, minus those the catalog marks
        // rejected; open below still takes every departure with an active cell.
        visible.addAll(response.cells.map { it.departureId }.toSet().minus(rejectedIds))
        open.addAll(response.cells.filter { it.active }.map { it.departureId })
    }

    /**
     * The original cell list and its index are shared, while every mutable collection is
     * duplicated, so editing the copy leaves this state untouched.
     */
    fun copy(): ListinoFormState = ListinoFormState(
        departures = departures,
        destinations = destinations,
        original = original,
        texts = texts.toMutableMap(),
        rowsOn = rowsOn.toMutableSet(),
        touched = touched.toMutableSet(),
        edited = edited.toMutableSet(),
        originalByKey = originalByKey,
        visible = visible.toMutableSet(),
        open = open.toMutableSet(),
    )

    var departures: List<CatalogItem> = departures
        private set
    var destinations: List<CatalogItem> = destinations
        private set

    val departureChips: List<CatalogItem>
        get() = orderedCatalog(departures)
    val destinationRows: List<CatalogItem>
        get() = orderedCatalog(destinations)
    val visibleDepartures: Set<String>
        get() = visible
    val expanded: Set<String>
        get() = open
    val visibleDepartureItems: List<CatalogItem>
        get() = departureChips.filter { it.id in visible }

    fun insertProposed(id: String, name: String, isDeparture: Boolean) {
        val item = CatalogItem(id, id, name, "pending", null, false)
        if (isDeparture) {
            // Ids already present are ignored, so proposing the same id twice adds one item.
            if (departures.none { it.id == id }) departures = departures + item
        } else {
            if (destinations.none { it.id == id }) destinations = destinations + item
        }
    }

    fun updateCatalog(departures: List<CatalogItem>, destinations: List<CatalogItem>) {
        this.departures = departures
        this.destinations = destinations
    }

    fun toggleDeparture(id: String) {
        // Hiding leaves the id in open, and showing it again also expands it.
        if (id in visible) visible.remove(id) else showDeparture(id)
    }

    fun showDeparture(id: String) {
        visible.add(id)
        open.add(id)
    }

    fun expand(id: String) {
        open.add(id)
    }

    /**
     * Adds to the current sets and never removes, so departures that the new data shows stay
     * shown.
     */
    fun keepLayout(previous: ListinoFormState) {
        visible.addAll(previous.visible)
        open.addAll(previous.open)
    }

    fun isRowOn(row: ListinoRowKey): Boolean = row in rowsOn

    fun setRow(row: ListinoRowKey, on: Boolean) {
        // Marks the row touched even when the value does not change, which is enough to make
        // hasEdits true.
        touched.add(row)
        if (on) rowsOn.add(row) else rowsOn.remove(row)
    }

    fun netText(key: ListinoCellKey): String = texts[key] ?: ""

    fun setNetText(text: String, key: ListinoCellKey) {
        touched.add(key.row)
        edited.add(key)
        texts[key] = text
        val net = parseNet(text)
        // A positive price switches the row on, but clearing it or typing zero never switches it
        // off.
        if (net != null && net > 0) rowsOn.add(key.row)
    }

    fun isRowInvalid(row: ListinoRowKey): Boolean =
        row.durations.any { isTextInvalid(ListinoCellKey(row, it)) } || isRowWithoutPrice(row)

    fun isFieldInvalid(key: ListinoCellKey): Boolean = isTextInvalid(key) || isRowWithoutPrice(key.row)

    private fun isRowWithoutPrice(row: ListinoRowKey): Boolean {
        if (row !in rowsOn) return false
        // A row is missing a price only when it is on, none of its own durations has a positive
        // net, and no original active, priced cell exists for it under another duration.
        if (row.durations.any { (net(ListinoCellKey(row, it)) ?: 0.0) > 0.0 }) return false
        return original.none {
            val key = ListinoCellKey(it)
            key.row == row && it.durationKey !in row.durations &&
                it.active && (it.net ?: 0.0) > 0.0
        }
    }

    private fun isTextInvalid(key: ListinoCellKey): Boolean {
        // Unedited cells are never flagged, and a blank entry counts as valid.
        if (key !in edited) return false
        val raw = texts[key] ?: ""
        return raw.isNotBlank() && parseNet(raw) == null
    }

    val hasEdits: Boolean
        get() = touched.isNotEmpty()

    val canSave: Boolean
        get() = edited.none(::isTextInvalid) && rowsOn.none { it.departureId in visible && isRowWithoutPrice(it) }

    fun cellsToSend(): List<ListinoCell> {
        val out = mutableListOf<ListinoCell>()
        val sent = mutableSetOf<ListinoCellKey>()
        original.forEach { source ->
            val key = ListinoCellKey(source)
            // Duplicate keys in the response are sent once, with the first cell winning, which
            // matches indexByKey.
            if (!sent.add(key)) return@forEach
            out.add(
                when {
                    key.row !in touched -> source
                    key.durationKey in key.row.durations -> recomputed(key)
                    // Durations that are no longer part of a touched row keep their data but are
                    // deactivated when the row is off.
                    key.row !in rowsOn -> source.copy(active = false)
                    else -> source
                },
            )
        }

        // New cells of touched rows are appended in departure, then destination order, with a null
        // destination sorting as an empty string.
        touched.asSequence()
            .sortedWith(compareBy({ it.departureId }, { it.destinationId ?: "" }))
            .forEach { row ->
                row.durations.forEach { durationKey ->
                    val key = ListinoCellKey(row, durationKey)
                    if (key in sent) return@forEach
                    val cell = recomputed(key)
                    // Cells that are inactive and have no net are left out; a row that is off but
                    // priced still sends its net.
                    if (cell.active || cell.net != null) out.add(cell)
                }
            }
        return out
    }

    /**
     * A cell is active only if its row is on and its net is positive. For example, an on row with
     * text "0" sends net 0.0 as inactive.
     */
    private fun recomputed(key: ListinoCellKey): ListinoCell {
        val net = net(key)
        return ListinoCell(
            key.row.departureId,
            key.row.destinationId,
            key.durationKey,
            key.row in rowsOn && (net ?: 0.0) > 0.0,
            net,
        )
    }

    private fun net(key: ListinoCellKey): Double? =
        if (key in edited) parseNet(texts[key] ?: "") else originalByKey[key]?.net

    fun onSale(departureId: String): Int =
        sellableRows().count { it.departureId == departureId }

    val onSaleTotal: Int
        get() = sellableRows().size

    /** Rows with at least one post-save active, priced cell on approved endpoints. */
    private fun sellableRows(): Set<ListinoRowKey> {
        val approvedDepartures = departures.filter { it.isApproved }.map { it.id }.toSet()
        val approvedDestinations = destinations.filter { it.isApproved }.map { it.id }.toSet()
        // Built from cellsToSend, so counts reflect unsaved edits; a null destination counts as
        // approved.
        return cellsToSend()
            .filter { cell ->
                cell.active && (cell.net ?: 0.0) > 0.0 &&
                    cell.departureId in approvedDepartures &&
                    (cell.destinationId?.let { it in approvedDestinations } ?: true)
            }
            .map { ListinoCellKey(it).row }
            .toSet()
    }

    companion object {
        private val THOUSANDS = Regex("^\\d{1,3}(\\.\\d{3})+$")
        private val NUMBER = Regex("^(\\d+(\\.\\d*)?|\\.\\d+)$")

        private fun orderedCatalog(items: List<CatalogItem>): List<CatalogItem> =
            items.sortedBy { if (it.isApproved) 0 else if (it.isPending) 1 else 2 }

        private fun indexByKey(cells: List<ListinoCell>): Map<ListinoCellKey, ListinoCell> {
            val out = mutableMapOf<ListinoCellKey, ListinoCell>()
            cells.forEach { out.putIfAbsent(ListinoCellKey(it), it) }
            return out
        }

        fun parseNet(raw: String): Double? {
            // Drops all whitespace, including no-break and thin spaces. For example, "1.234,5"
            // becomes 1234.5, "1.234" becomes 1234 and "12,5" becomes 12.5, while "1,2,3" and any
            // negative value give null.
            val spaced = raw.filterNot { it.isWhitespace() || it == '\u00A0' || it == '\u202F' || it == '\u2009' }
            val cleaned = if (spaced.startsWith('+')) spaced.drop(1) else spaced
            if (cleaned.isEmpty()) return null
            val normalized = if (',' in cleaned) {
                val parts = cleaned.split(',')
                if (parts.size != 2) return null
                val (whole, decimals) = parts
                if ('.' in whole && !whole.matches(THOUSANDS)) return null
                // "1,234" is ambiguous between a thousands separator and decimals
                if ('.' !in whole && decimals.length == 3 && decimals.all(Char::isDigit)) return null
                "${whole.replace(".", "")}.$decimals"
            } else if (cleaned.matches(THOUSANDS)) {
                cleaned.replace(".", "")
            } else {
                cleaned
            }
            if (!normalized.matches(NUMBER)) return null
            // Values that overflow to infinity are rejected, as well as negatives.
            return normalized.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }
        }

        /**
         * Whole values print without decimals, for example 12.0 gives "12". Others get two
         * decimals, one trailing zero is dropped and a comma is used, so 12.5 gives "12,5".
         */
        fun formatNet(v: Double): String =
            if (v == round(v)) v.toLong().toString() else "%.2f".format(Locale.US, v).removeSuffix("0").replace('.', ',')
    }
}
