/*
 * Wraps Android platform services as Compose helpers: haptics, window width, photo selection,
 * opening links and files, sharing, and the app's private directories. Each composable reads the
 * current Context or View and remembers a lambda keyed on it, so callers get a stable function
 * that delegates to a private helper. Photo results never decode eagerly: the chosen URI is
 * wrapped in a PickedPhoto and read only when readJpeg is called. Activities are started from a
 * possibly non-Activity context, so every launch adds FLAG_ACTIVITY_NEW_TASK in that case.
 */
package it.selvitro.skipper.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.content.FileProvider
import java.io.File

/** Plays a haptic pulse through the host view. */
@Composable
fun rememberBkHaptic(): (Boolean) -> Unit {
    val view = LocalView.current
    // Keyed on the view, so the same lambda is returned across recompositions until the host view
    // changes.
    return remember(view) { { success -> bkHaptic(view, success) } }
}

/** Visible width of the window in dp. */
@Composable
fun windowWidthDp(): Int = LocalConfiguration.current.screenWidthDp

/** Offers two ways to get a photo: the system Photo Picker (images only)
 *  and a shot taken with the camera.
 *
 *  @param onPicked called when the user picks or takes a photo (not when
 *  they cancel). The result stays a URI, read lazily through
 *  [PickedPhoto.readJpeg]. */
@Composable
fun rememberPhotoPicker(onPicked: (PickedPhoto) -> Unit): PhotoPicker {
    val context = LocalContext.current
    // The remembered result callbacks read this State at call time, so they always reach the
    // latest onPicked without re-registering the launchers.
    val latestOnPicked = rememberUpdatedState(onPicked)
    // A null URI means the user cancelled the picker, so nothing is delivered.
    val onGalleryResult = remember(latestOnPicked, context) {
        { uri: Uri? -> if (uri != null) deliverPhoto(latestOnPicked, context, uri) }
    }

    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        onResult = onGalleryResult,
    )

    // Target of the last camera shot, read when the camera returns.
    val cameraTarget = remember { mutableStateOf<Uri?>(null) }
    val onCameraResult = remember(latestOnPicked, context) {
        { saved: Boolean ->
            val uri = cameraTarget.value
            // TakePicture reports false when nothing was saved, and the target may still be null,
            // so both must hold before delivery.
            if (saved && uri != null) deliverPhoto(latestOnPicked, context, uri)
        }
    }

    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
        onResult = onCameraResult,
    )

    val launchPicker = remember(pickerLauncher) {
        {
            pickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }
    }
    val launchCamera = remember(context, cameraLauncher) {
        {
            // The target is stored before launching because the result callback only gets a
            // Boolean and must read back where the photo was written.
            val uri = newCameraPhotoTarget(context)
            cameraTarget.value = uri
            cameraLauncher.launch(uri)
        }
    }

    return PhotoPicker(launchPicker, launchCamera)
}

private fun deliverPhoto(
    onPicked: State<(PickedPhoto) -> Unit>,
    context: Context,
    uri: Uri,
) {
    // Only the context and URI are captured; the read and scaling run later, when the caller
    // invokes the suspend readJpeg.
    onPicked.value(object : PickedPhoto {
        override suspend fun readJpeg(maxPx: Int, quality: Int): PickedJpeg? =
            readPickedJpeg(context, uri, maxPx, quality)
    })
}

/** Decodes a base64 JPEG thumbnail for display in Compose.
 *  null if decoding fails. */
fun decodeJpegPreview(base64: String): ImageBitmap? {
    val bytes = Base64.decode(base64, Base64.NO_WRAP)
    // decodeByteArray returns null when the bytes are not a decodable image, which gives this
    // function's null result.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}

/** Opens a URL (etc.) in the matching system app. */
@Composable
fun rememberOpenUrl(): (String) -> Unit {
    val context = LocalContext.current
    return remember(context) { { url -> openUrl(context, url) } }
}

/** Picks the intent action for an openable target by its scheme:
 *  `tel:` opens the phone dialer (ACTION_DIAL), `mailto:` goes to the
 *  mail client (ACTION_SENDTO), and everything else goes through ACTION_VIEW. */
fun intentActionFor(url: String): String = when {
    // The prefix test is case-sensitive: "mailto:a@b" maps to ACTION_SENDTO, while "MAILTO:a@b"
    // falls through to ACTION_VIEW.
    url.startsWith("tel:") -> Intent.ACTION_DIAL
    url.startsWith("mailto:") -> Intent.ACTION_SENDTO
    else -> Intent.ACTION_VIEW
}

private fun openUrl(context: Context, url: String) {
    val intent = Intent(intentActionFor(url), Uri.parse(url))
    // Starting an activity from a non-Activity context requires a new task.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A missing handler ends here with no result; unlike openFile, the caller is not told.
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // No app for this link: silently ignored.
    }
}

/** Local `flags` directory in the app's private files. */
@Composable
fun rememberLocalFlagsDir(): File {
    val context = LocalContext.current
    return remember(context) { File(context.filesDir, "flags") }
}

/** Voucher directory (private cache). When it is created, files older
 *  than one day are deleted. */
@Composable
fun rememberVoucherDir(): File {
    val context = LocalContext.current
    return remember(context) {
        File(context.cacheDir, "vouchers").apply {
            mkdirs()
            // Files last modified more than 86,400,000 ms (24 hours) before now are selected for
            // deletion.
            val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
            // listFiles returns null when the directory cannot be listed, and the cleanup then
            // does nothing. Because of remember, it runs once per context, not on every
            // recomposition.
            listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
        }
    }
}

/** FileProvider URI (authority `<package>.photos`) for sharing or opening
 *  a local file. */
private fun uriFor(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.photos", file)

/** Shares a local file through the system chooser.
 *  With [mime] = "text/plain" only the text is shared; otherwise the file
 *  is attached, with [body] as the accompanying message. */
@Composable
fun rememberShareFile(): (File, String, String) -> Unit {
    val context = LocalContext.current
    return remember(context) {
        { file, mime, body -> shareFile(context, file, mime, body) }
    }
}

private fun shareFile(context: Context, file: File, mime: String, body: String) {
    val share = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_TEXT, body)
        // For "text/plain" the intent carries only EXTRA_TEXT and the file argument is not read.
        if (mime != "text/plain") {
            val streamUri = uriFor(context, file)
            putExtra(Intent.EXTRA_STREAM, streamUri)
            // Putting the URI in ClipData as well as EXTRA_STREAM lets the read grant below reach
            // the receiving app.
            clipData = ClipData.newRawUri(file.name, streamUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    // The chooser gets the read grant too, since it is the intent actually started.
    val chooser = Intent.createChooser(share, "Invia voucher")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}

/** Opens a local file with the matching system app (PDF
 *  viewer…). false if no app is installed for this type. */
@Composable
fun rememberOpenFile(): (File, String) -> Boolean {
    val context = LocalContext.current
    return remember(context) { { file, mime -> openFile(context, file, mime) } }
}

private fun openFile(context: Context, file: File, mime: String): Boolean {
    // The file must lie in a location served by the "<package>.photos" FileProvider authority, or
    // getUriForFile throws.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uriFor(context, file), mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Returns true as soon as an app accepts the intent, and false only when no app handles this
    // MIME type.
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
