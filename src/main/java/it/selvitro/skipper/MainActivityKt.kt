/*
 * Registers the device for push whenever the user is logged in. The composable collects the auth
 * state, and the effect reruns each time that state changes. On LoggedIn it creates the
 * notification channel, requests the notification permission on Android 13 and later when it is
 * not yet granted, and then registers with the backend through SkipperPush.
 */
@file:JvmName("MainActivityKt")

package it.selvitro.skipper

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import it.selvitro.skipper.data.AuthState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.push.SkipperPush

/**
 * (Ri)registra device+account col backend se loggato (no-op se non loggato). Da loggato crea il
 * canale notifiche e, su Android 13+, chiede il permesso notifiche se non ancora concesso.
 */
@Composable
private fun PushRegistration(store: SkipperAuthStore, api: SkipperApi) {
    val context = LocalContext.current
    val state by store.state.collectAsStateWithLifecycle()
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
        SkipperPush.registerIfLoggedIn(context, store, api)
    }
}
