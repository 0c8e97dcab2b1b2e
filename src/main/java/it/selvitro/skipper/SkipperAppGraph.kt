/*
 * Holds the single SkipperAuthStore and the SkipperApi built on it. init must run before auth or
 * api is read; otherwise requireNotNull throws IllegalArgumentException.
 */
package it.selvitro.skipper

import it.selvitro.skipper.data.SessionStore
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore

/** Grafo di dipendenze manuale dell'app (no DI framework): auth + API, creati una sola volta. */
object SkipperAppGraph {
    private var authStore: SkipperAuthStore? = null
    private var skipperApi: SkipperApi? = null

    val auth: SkipperAuthStore get() = requireNotNull(authStore) { "SkipperAppGraph.init(store) non chiamato" }
    val api: SkipperApi get() = requireNotNull(skipperApi) { "SkipperAppGraph.init(store) non chiamato" }

    // idempotenza difensiva: una sola inizializzazione
    fun init(store: () -> SessionStore) {
        // A repeat call returns before invoking the factory, so the session store is created at
        // most once.
        if (authStore != null) return
        val s = SkipperAuthStore(store()).also { authStore = it }
        skipperApi = SkipperApi(s)
    }
}
