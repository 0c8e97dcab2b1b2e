/*
 * Contract for storing a single optional skipper session, read whole or replaced.
 */
package it.selvitro.skipper.data

interface SessionStore {
    fun read(): SkipperStoredSession?
    fun write(session: SkipperStoredSession)
    fun clear()
}
