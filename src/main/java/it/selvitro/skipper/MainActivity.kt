/*
 * Hosts the Compose UI and turns incoming intents into navigation. onCreate builds the dependency
 * graph, handles the launch intent only on a fresh start, installs the chat-link opener and sets
 * App as content. onNewIntent sends every later intent through the same handlePushIntent, which
 * tries a charter link, then an app link, then push extras. handlePushIntent also clears whatever
 * it consumed from the retained intent. ChatLinks.openInApp is set in onCreate and cleared in
 * onDestroy, so the hook only refers to a live activity.
 */
package it.selvitro.skipper

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.browser.customtabs.CustomTabsIntent

import it.selvitro.skipper.data.ChatLinks
import it.selvitro.skipper.data.EncryptedSessionStore
import it.selvitro.skipper.push.SkipperCharterLink
import it.selvitro.skipper.push.SkipperPushRoute

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Grafo dipendenze (una sola volta). Lo store sessione cifrato richiede il Context.
        SkipperAppGraph.init { EncryptedSessionStore(applicationContext) }
        // Tap notifica o link → apri conferma charter o destinazione. Solo al cold-start da
        // "nessuno stato salvato": al ricreate va gestita solo la prossima NUOVA intent
        // (onNewIntent), altrimenti re-aprirebbe la notifica di lancio ogni volta che il
        // sistema ricrea l'activity (rotazione, ridimensionamento).
        if (savedInstanceState == null) {
            handlePushIntent(intent)
        }
        // DI esplicito: apertura URL della chat in Custom Tab.
        ChatLinks.openInApp = { url -> openChatLink(url) }
        setContent { App() }
    }

    override fun onDestroy() {
        // Dropping the lambda releases its capture of this activity, so ChatLinks no longer
        // launches tabs from a destroyed instance.
        ChatLinks.openInApp = null
        super.onDestroy()
    }

    /**
     * URL passanti della chat → Custom Tab in-app con titolo della pagina.
     */
    private fun openChatLink(url: String) {
        try {
            CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(this, Uri.parse(url))
        } catch (_: ActivityNotFoundException) {
            // Nessun browser Custom Tab: il link viene ignorato, nessun fallback.
        }
    }

    /**
     * Activity già aperta: la nuova intent (es. tap su una notifica) arriva qui e va gestita
     * subito.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the new intent the one the activity retains, so the data and extras
        // cleared by handlePushIntent are cleared on the kept intent.
        setIntent(intent)
        handlePushIntent(intent)
    }

    // Ordine deterministico: link charter (più specifico) prima, poi app link,
    // infine fallback sugli extras del push.
    private fun handlePushIntent(intent: Intent?) {
        if (intent == null) return
        // A null result means the data string is not a charter link, and control falls through to
        // the app-link check.
        val charter = SkipperCharterLink.from(intent.dataString)
        if (charter != null) {
            SkipperCharterLink.open(charter)
            // Libera subito l'URI dall'intent conservata dall'activity: evita che recreate
            // successivi (tema/layout) ripropongano la stessa route.
            intent.data = null
            return
        }
        // This step is reached only when there is no charter match, which is why the more specific
        // charter form wins when both could apply.
        val appLinkTarget = SkipperPushRoute.routeForAppLink(intent.dataString)
        if (appLinkTarget != null) {
            SkipperPushRoute.open(appLinkTarget)
            intent.data = null
            return
        }
        // Every known push key is mapped to its extra, with null where the extra is absent. For
        // example, a notification carrying only one key yields a map with one value and the rest
        // null, and routeFor decides whether that is enough for a route.
        val data = SkipperPushRoute.keys.associateWith { intent.getStringExtra(it) }
        SkipperPushRoute.routeFor(data)?.let { SkipperPushRoute.open(it) }
        // Libera i dati push dall'intent conservata dall'activity: evita che recreate successivi
        // (rotazione/riavvio) rieseguano `open(...)` con gli extras di lancio ormai consumati.
        SkipperPushRoute.keys.forEach(intent::removeExtra)
    }
}
