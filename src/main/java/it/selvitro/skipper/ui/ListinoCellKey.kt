/*
 * Keys one price-list cell by its row and duration; a server cell gives the same key as the row
 * and duration it sits in.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ListinoCell

data class ListinoCellKey(
    val row: ListinoRowKey,
    val durationKey: String,
) {
    constructor(cell: ListinoCell) : this(ListinoRowKey(cell.departureId, cell.destinationId), cell.durationKey)
}
