/*
 * Backend stand-in: sign-in and token refresh (see StubBackend).
 */
package it.selvitro.stubs

internal fun StubBackend.authRoutes() {
}
