/*
 * Downloads a voucher PDF through the SkipperApi OkHttp client and writes it to disk only when the
 * response is 2xx and the body starts with the %PDF signature. resp.use closes the response on
 * every path.
 */
package it.selvitro.skipper.data

import java.io.File
import java.io.IOException
import kotlin.io.use
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Scarica il PDF del voucher a [target] (con bearer [token] se presente) e lo scrive in
 * `<dir>/<fileName>`, con le "/" del nome sostituite da "-". Errore di rete →
 * [SkipperApiException.Offline]; risposta non 2xx o senza un vero PDF → [OperatorApiFault].
 */
internal fun SkipperApi.downloadPdfFile(target: HttpUrl, token: String?, dir: File, fileName: String): File {
    val request = Request.Builder()
        .url(target)
        .header("User-Agent", "SelviTroSkipper/1.0 Android")
        .apply { if (token != null) header("Authorization", "Bearer $token") }
        .build()

    val resp = try {
        client.newCall(request).execute()
    } catch (e: IOException) {
        throw SkipperApiException.Offline()
    }

    return resp.use {
        // A missing body becomes an empty array, which fails the four-byte check below.
        val bytes = it.body?.bytes() ?: ByteArray(0)
        // Serve davvero un PDF? header %PDF. Senza, non salviamo "pdf" mezzi.
        val isPdf = bytes.size >= 4 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "%PDF"

        // Un 200 senza un vero PDF viene riportato come 502.
        if (it.code !in 200..299 || !isPdf) {
            // The status is kept, except that a plain 200 becomes 502. A 200 carrying an HTML page
            // reports 502, and a 404 stays 404.
            throw OperatorApiFault(
                if (it.code == 200) 502 else it.code,
                null,
                "Il PDF del voucher non si è scaricato: riprova.",
            )
        }

        dir.mkdirs()
        // A name like "AB/123.pdf" is saved as "AB-123.pdf" inside dir.
        val out = File(dir, fileName.replace("/", "-"))
        out.writeBytes(bytes)
        out
    }
}
