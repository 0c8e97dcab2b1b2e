/*
 * Builds the voucher PDF file name.
 */
package it.selvitro.skipper.ui

/** Nomi file del voucher. */
internal object VoucherFiles {
    /**
     * Nome del PDF: riferimento + versione. Senza riferimento ripiega sui
     * primi 8 caratteri dell'id.
     */
    fun pdfName(ref: String?, serviceId: String, version: Int): String {
        // A null or empty ref uses the first 8 id characters: ref null, id abcdef123456 and
        // version 2 give Voucher-abcdef12-v2.pdf.
        val base = ref?.takeIf { it.isNotEmpty() } ?: serviceId.take(8)
        return "Voucher-$base-v$version.pdf"
    }
}
