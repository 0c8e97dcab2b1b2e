/*
 * The photo-picker types of Platform.kt: the picked photo, read lazily; the JPEG it is read into;
 * the two launchers; and the file the camera writes to. readPickedJpeg decodes the image scaled
 * down so that its longer side is at most maxPx, and encodes it again as JPEG.
 */
package it.selvitro.skipper.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Foto scelta dall'utente, letta solo quando serve. */
interface PickedPhoto {
    /** JPEG con lato lungo ≤ [maxPx] e qualità [quality]; null se l'immagine non è leggibile. */
    suspend fun readJpeg(maxPx: Int, quality: Int): PickedJpeg?
}

/** Un JPEG in base64 (senza a capo). */
class PickedJpeg(val base64: String) {
    val dataUrl: String get() = "data:image/jpeg;base64,$base64"
}

/** Le due sorgenti: galleria (Photo Picker) e fotocamera. */
class PhotoPicker(val launchPicker: () -> Unit, val launchCamera: () -> Unit)

suspend fun readPickedJpeg(context: Context, uri: Uri, maxPx: Int, quality: Int): PickedJpeg? =
    withContext(Dispatchers.IO) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val longSide = maxOf(bounds.outWidth, bounds.outHeight)
        if (longSide <= 0) return@withContext null
        // Power-of-two subsampling first, then an exact scale to maxPx.
        var sample = 1
        while (longSide / (sample * 2) >= maxPx) sample *= 2
        val decoded = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@withContext null
        val scale = minOf(1f, maxPx.toFloat() / maxOf(decoded.width, decoded.height))
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
        } else decoded
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        PickedJpeg(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
    }

/** Nuovo file nella cache per lo scatto della fotocamera, come URI del FileProvider `<package>.photos`. */
fun newCameraPhotoTarget(context: Context): Uri {
    val file = File(File(context.cacheDir, "photos").apply { mkdirs() }, "camera-${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.photos", file)
}
