/*
 * Where the app finds its backend. The address comes from the system property skipper.apiBase, so
 * a run or a test points the app at its own server; without the property it is the placeholder
 * below, which no network resolves.
 */
package it.selvitro.skipper.data

object SkipperConfig {
    const val API_BASE_PROPERTY = "skipper.apiBase"

    private const val DEFAULT_API_BASE = "https://charter.example"

    /**
     * Read on every access, so the stores built after a run sets the property all see it. Any
     * trailing "/" is dropped.
     */
    val apiBase: String
        get() = (System.getProperty(API_BASE_PROPERTY) ?: DEFAULT_API_BASE).trimEnd('/')
}
