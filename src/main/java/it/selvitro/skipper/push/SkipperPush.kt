/*
 * Creates the notification channel that push notifications are posted on and sends the device's
 * FCM token to the backend. ensureChannel can be called any number of times. registerIfLoggedIn is
 * meant to run once the user is logged in, and it returns silently on every guard, so a missing
 * Firebase setup or a failed token fetch never reaches the caller.
 */
package it.selvitro.skipper.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import it.selvitro.skipper.data.AuthState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * FCM: canale notifiche e registrazione del token. Se Firebase non è
 * inizializzato (nessuna config) la registrazione non fa nulla e l'app
 * continua normalmente; eventuali errori vengono ignorati.
 */
object SkipperPush {
    const val CHANNEL_ID = "bk_skipper_chat"

    /** Idempotente: crea il canale solo se non esiste già. */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is returned from early and left as it is, so the name, importance
        // and description below only take effect when the channel is first created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Richieste e messaggi",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description =
                    "Nuove richieste charter, messaggi, proposte del listino e prenotazioni."
            },
        )
    }

    /** Registra il token solo se l'utente è loggato e se Firebase è inizializzato. */
    suspend fun registerIfLoggedIn(
        context: Context,
        auth: SkipperAuthStore,
        api: SkipperApi,
    ) {
        // Only the exact LoggedIn state goes on, and any other auth state skips registration.
        if (auth.state.value != AuthState.LoggedIn) return
        // With no initialized FirebaseApp there is no messaging instance to ask, so the method
        // stops before calling FirebaseMessaging.
        if (FirebaseApp.getApps(context).isEmpty()) return
        // Any exception from the token fetch or from the backend call is caught here, and the
        // result is discarded.
        runCatching {
            val token = FirebaseMessaging.getInstance().token.await()
            api.registerPushToken(token, platform = "android")
        }
    }
}

/** Sospende fino al completamento del Task; la cancellazione del Task cancella la coroutine. */
private suspend fun <T> Task<T>.await(): T =
    suspendCancellableCoroutine { cont ->
        addOnSuccessListener { cont.resume(it) }
        // A failed Task rethrows its exception where await was called.
        addOnFailureListener { cont.resumeWithException(it) }
        // A cancelled Task cancels the coroutine, so await ends with a CancellationException.
        addOnCanceledListener { cont.cancel() }
    }
