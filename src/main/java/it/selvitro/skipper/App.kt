/*
 * The app's root: App shows the splash, then the login form while logged out and the logged-in
 * root while logged in; an account not yet enabled gets AccountInVerificaScreen instead.
 * Registers the device for push whenever the user is logged in. The composable collects the auth
 * state, and the effect reruns each time that state changes. On LoggedIn it creates the
 * notification channel, requests the notification permission on Android 13 and later when it is
 * not yet granted, and then registers with the backend through SkipperPush.
 */
package it.selvitro.skipper

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.AuthState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperApiException
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.push.SkipperPush
import it.selvitro.skipper.ui.AccountInVerificaScreen
import it.selvitro.skipper.ui.LoginScreen
import it.selvitro.skipper.ui.SkipperSplash

/**
 * Radice dell'app: splash all'avvio, poi login o area operatore secondo lo stato di accesso.
 * Da loggato verifica prima che l'account sia abilitato (403 → "Account in verifica").
 */
@Composable
fun App() {
    val auth = SkipperAppGraph.auth
    val api = SkipperAppGraph.api
    var splashDone by rememberSaveable { mutableStateOf(false) }
    val state by auth.state.collectAsStateWithLifecycle()
    PushRegistration(auth, api)
    when {
        !splashDone -> SkipperSplash(onFinished = { splashDone = true })
        state != AuthState.LoggedIn -> LoginScreen(auth, api)
        else -> {
            // null while the check runs; each login starts this branch, and so the check, anew.
            var enabled by remember { mutableStateOf<Boolean?>(null) }
            var attempt by remember { mutableIntStateOf(0) }
            LaunchedEffect(attempt) {
                enabled = try {
                    api.checkAccount()
                    true
                } catch (e: SkipperApiException.Forbidden) {
                    false
                } catch (e: SkipperApiException) {
                    // Other failures (offline, server) are left to the screens' own error states.
                    true
                }
            }
            when (enabled) {
                true -> LoggedInRoot(auth, api)
                false -> AccountInVerificaScreen(onRetry = { attempt++ }, onLogout = { auth.logout() })
                null -> Box(Modifier.fillMaxSize().background(BkColor.screen))
            }
        }
    }
    // Over whatever is shown, signed in or not.
    PendingCharterLink()
}

/**
 * (Ri)registra device+account col backend se loggato (no-op se non loggato). Da loggato crea il
 * canale notifiche e, su Android 13+, chiede il permesso notifiche se non ancora concesso.
 */
@Composable
private fun PushRegistration(auth: SkipperAuthStore, api: SkipperApi) {
    val context = LocalContext.current
    val state by auth.state.collectAsStateWithLifecycle()
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Esito ignorato: nessun retry.
        }
    // Keying on state cancels any running effect and starts a new one, so logging out and back in
    // registers again.
    LaunchedEffect(state) {
        if (state != AuthState.LoggedIn) return@LaunchedEffect
        SkipperPush.ensureChannel(context)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // launch returns without waiting for the user's answer, so registration proceeds whether
        // or not permission is granted.
        SkipperPush.registerIfLoggedIn(context, auth, api)
    }
}
